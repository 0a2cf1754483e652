/*
 * An immutable token holding its kind, text, numeric value and source position, with helpers the
 * parser uses for matching and for error messages.
 */
package dev.flint.lang;

public record Token(Type type, String text, double num, int line, int col) {

    public enum Type { NEWLINE, INDENT, DEDENT, EOF, IDENT, KW, NUMBER, STRING, OP }

    public boolean is(Type t, String s) {
        // A match needs both kind and text, so a string token with text = is not the operator =.
        return type == t && text.equals(s);
    }

    /** Human-readable token name for error messages. */
    public String describe() {
        return switch (type) {
            case NEWLINE -> "end of line";
            case INDENT -> "indentation";
            case DEDENT -> "end of block";
            case EOF -> "end of file";
            case STRING -> "text \"" + text + "\"";
            default -> "'" + text + "'";
        };
    }
}

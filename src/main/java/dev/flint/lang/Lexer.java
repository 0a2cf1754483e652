package dev.flint.lang;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

/** Turns Flint source into tokens. Indentation-sensitive; comments and blank/code-free lines produce nothing. */
public final class Lexer {
    public static final Set<String> KEYWORDS = Set.of(
            "import", "from", "as", "on", "command", "fn", "every", "persist",
            "if", "elif", "else", "while", "for", "in",
            "break", "continue", "return", "pass",
            "wait", "send", "to", "broadcast", "cancel",
            "and", "or", "not", "true", "false", "none", "try", "catch");

    /**
     * The scan takes the first prefix match. If "<" came before "<=", the input "<=" would lex as
     * "<" followed by "=".
     */
    private static final String[] OPS = {
            // 2-char first so they win the scan
            "==", "!=", "<=", ">=", "+=", "-=", "*=", "/=", "->",
            "(", ")", "[", "]", "{", "}", ",", ":", ".",
            "+", "-", "*", "/", "%", "=",
            "<", ">" };

    private final String src;
    private final int n;
    private int pos;
    private int line;
    private int lineStart;   // offset of the current line's first char, for columns
    private int depth;   // bracket depth: newlines/indentation are ignored inside ( [ {
    private final List<Token> out = new ArrayList<>();
    private final Deque<Integer> indents = new ArrayDeque<>();

    private Lexer(String src, int firstLine) {
        this.src = src;
        this.n = src.length();
        this.line = firstLine;
    }

    /** Lex {@code src} as a standalone script; first token sits on line 1. */
    public static List<Token> lex(String src) {
        return lex(src, 1);
    }

    /**
     * Lex {@code src} with tokens carrying source line numbers starting at
     * {@code firstLine}.
     */
    public static List<Token> lex(String src, int firstLine) {
        return new Lexer(src, firstLine).run();
    }

    /** 1-based column of the current position. */
    private int col() {
        return pos - lineStart + 1;
    }

    private void add(Token.Type type, String text, double number, int col) {
        out.add(new Token(type, text, number, line, col));
    }

    /** A syntax error at the current position - carries the column so the
     *  formatted report carets the exact character. */
    private FlintSyntaxError err(String msg) {
        return new FlintSyntaxError(msg, line, col());
    }

    private List<Token> run() {
        // Level 0 stays at the bottom of the stack. Dedents stop at it, and the final loop pops
        // down to it, so peek() always has a value.
        indents.push(0);
        boolean atLineStart = true;
        while (true) {
            // Continuation lines inside brackets skip indentation handling entirely.
            if (atLineStart && depth == 0) {
                int ind = 0;
                while (pos < n) {
                    char c = src.charAt(pos);
                    // A tab counts as four spaces, so a tab and four spaces open the same
                    // indentation level.
                    if (c == ' ') ind++;
                    else if (c == '\t') ind += 4;
                    else break;
                    pos++;
                }
                // Trailing whitespace at the end of the source ends lexing without emitting INDENT
                // or DEDENT.
                if (pos >= n) break;
                char c = src.charAt(pos);
                // A '\r' is skipped without counting a line; the '\n' after it in a CRLF pair does
                // the counting.
                if (c == '\r') {
                    pos++;
                    continue;
                }
                if (c == '\n') {
                    pos++;
                    line++;
                    lineStart = pos;
                    continue;
                } // blank line
                if (c == '#') {
                    skipComment();
                    continue;
                } // comment-only line
                // A deeper line always emits exactly one INDENT, however much deeper it is. A
                // shallower line emits one DEDENT per popped level; with stack [0,4,8] and ind 0,
                // that is two DEDENTs.
                if (ind > indents.peek()) {
                    indents.push(ind);
                    add(Token.Type.INDENT, "", 0.0, 1);
                } else {
                    while (ind < indents.peek()) {
                        indents.pop();
                        add(Token.Type.DEDENT, "", 0.0, 1);
                    }
                    // A dedent has to land on a width that was pushed before; with stack [0,4] and
                    // ind 2, this throws.
                    if (ind != indents.peek()) throw err("inconsistent indentation");
                }
                atLineStart = false;
            }
            if (pos >= n) break;
            char c = src.charAt(pos);
            if (c == '\n') {
                if (depth == 0) {
                    // NEWLINE is emitted only at depth 0, so a bracketed expression can span
                    // lines.
                    add(Token.Type.NEWLINE, "", 0.0, col());
                    atLineStart = true;
                }
                pos++;   // inside brackets a newline is just whitespace
                line++;
                lineStart = pos;
                continue;
            }
            if (c == ' ' || c == '\t' || c == '\r') {
                pos++;
                continue;
            }
            if (c == '#') {
                skipComment();
                continue;
            }
            if (Character.isDigit(c)) {
                number();
                continue;
            }
            if (Character.isLetter(c) || c == '_') {
                word();
                continue;
            }
            if (c == '"' || c == '\'') {
                string(c);
                continue;
            }
            operator();
        }
        // Guarantees a NEWLINE before the closing DEDENTs. An empty or comment-only source
        // produces only EOF.
        if (!out.isEmpty() && out.get(out.size() - 1).type() != Token.Type.NEWLINE)
            add(Token.Type.NEWLINE, "", 0.0, col());
        while (indents.peek() > 0) {
            indents.pop();
            add(Token.Type.DEDENT, "", 0.0, 1);
        }
        add(Token.Type.EOF, "", 0.0, col());
        return out;
    }

    private void skipComment() {
        while (pos < n && src.charAt(pos) != '\n') pos++;
    }

    private void number() {
        int start = pos, col = col();
        while (pos < n && Character.isDigit(src.charAt(pos))) pos++;
        // A fraction is taken only when a digit follows the dot, so "1.x" lexes as 1, ".", x.
        // There are no exponents, and '-' is lexed as a separate operator.
        if (pos + 1 < n && src.charAt(pos) == '.' && Character.isDigit(src.charAt(pos + 1))) {
            pos++;
            while (pos < n && Character.isDigit(src.charAt(pos))) pos++;
        }
        String text = src.substring(start, pos);
        add(Token.Type.NUMBER, text, Double.parseDouble(text), col);
    }

    private void word() {
        int start = pos, col = col();
        while (pos < n && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_')) pos++;
        String text = src.substring(start, pos);
        // Keyword matching is exact and case-sensitive; a keyword can never become an IDENT.
        add(KEYWORDS.contains(text) ? Token.Type.KW : Token.Type.IDENT, text, 0.0, col);
    }

    // Everything up to the closing quote is kept as RAW text, including any {expr} holes.
    private void string(char quote) {
        int col = col();
        pos++;
        int start = pos;
        int braces = 0;   // depth of open {expr} holes; a "..." inside a hole is skipped wholesale
        while (pos < n && src.charAt(pos) != '\n') {
            char c = src.charAt(pos);
            if (c == '\\' && pos + 1 < n && src.charAt(pos + 1) != '\n') {
                // A backslash skips the next character, so an escaped quote or brace neither ends
                // the string nor opens a hole. It never skips the line break: text ends at it.
                pos += 2;
                continue;
            }
            if (braces == 0) {
                if (c == quote) {
                    String raw = src.substring(start, pos);
                    pos++;
                    add(Token.Type.STRING, raw, 0.0, col);
                    return;
                }
                // At depth 0 a '}' is not counted and stays as plain text.
                if (c == '{') braces++;
            } else {
                if (c == '{') braces++;
                else if (c == '}') braces--;
                else if (c == '"' || c == '\'') {   // a string literal inside a hole
                    // The inner literal is skipped so its quote cannot end the outer string; after
                    // the loop, the shared pos++ steps past its closing quote.
                    pos++;
                    while (pos < n && src.charAt(pos) != c && src.charAt(pos) != '\n') {
                        if (src.charAt(pos) == '\\' && pos + 1 < n && src.charAt(pos + 1) != '\n') pos++;
                        pos++;
                    }
                    if (pos >= n || src.charAt(pos) == '\n') continue;   // unterminated - outer check errors
                }
            }
            pos++;
        }
        // string() never advances line, so the error points at the string's opening quote.
        throw new FlintSyntaxError(
                "unterminated text (missing closing quote, or an unescaped '{' - write \\{ for a literal brace)",
                line, col);
    }

    private void operator() {
        for (String op : OPS) {
            if (src.startsWith(op, pos)) {
                int col = col();
                char c = op.charAt(0);
                if (op.length() == 1) {
                    // Only single-character brackets change depth. A closer at depth 0 leaves it
                    // at 0, so a stray ')' cannot turn off newline handling.
                    if (c == '(' || c == '[' || c == '{') depth++;
                    else if ((c == ')' || c == ']' || c == '}') && depth > 0) depth--;
                }
                pos += op.length();
                add(Token.Type.OP, op, 0.0, col);
                return;
            }
        }
        // Reached for any character that starts no operator, e.g. '@', or a lone '!' (which is
        // valid only in "!=").
        throw err("unexpected character '" + src.charAt(pos) + "'");
    }
}

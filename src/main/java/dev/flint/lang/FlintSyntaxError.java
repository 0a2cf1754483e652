package dev.flint.lang;

/**
 * A syntax error with a source location. The full error can render as
 * {@code name:line:col: message} plus the offending source line and a
 * {@code ^} caret under the column.
 */
public final class FlintSyntaxError extends RuntimeException {
    public final int line;
    public final int col;   // 1-based column; 0 = unknown (render line only)
    public FlintSyntaxError(String message, int line, int col) {
        super(message);
        this.line = line;
        this.col = col;
    }

    /** Full feedback: {@code name:line:col: message} + the source line + a caret. */
    public String format(String script, String source) {
        StringBuilder sb = new StringBuilder();
        sb.append(script).append(':').append(line);
        if (col > 0) sb.append(':').append(col);
        sb.append(": ").append(getMessage());
        // The -1 limit keeps trailing empty strings, so a line number that points at a final empty
        // line is still in range.
        String[] lines = source.split("\n", -1);
        // When the line is out of range, only the header is printed, with no excerpt and no caret.
        if (line >= 1 && line <= lines.length) {
            // Dropping '\r' keeps CRLF sources from printing a stray carriage return in the
            // excerpt.
            String text = lines[line - 1].replace("\r", "").replace("\t", "    ");
            sb.append("\n    ").append(text);
            if (col > 0) {
                // col - 1 spaces put the caret under the col-th character; col 5 gives four
                // spaces, then '^'.
                sb.append("\n    ").append(" ".repeat(Math.max(0, col - 1))).append('^');
            }
        }
        return sb.toString();
    }
}

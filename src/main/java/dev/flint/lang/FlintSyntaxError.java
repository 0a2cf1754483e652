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
            String raw = lines[line - 1].replace("\r", "");
            String text = raw.replace("\t", "    ");
            sb.append("\n    ").append(text);
            if (col > 0) {
                // One space per character before the col-th, with tabs widened as in the excerpt;
                // col 5 on a line without tabs gives four spaces, then '^'.
                int cut = Math.min(raw.length(), col - 1);
                String before = raw.substring(0, cut).replace("\t", "    ");
                sb.append("\n    ").append(" ".repeat(before.length() + col - 1 - cut)).append('^');
            }
        }
        return sb.toString();
    }
}

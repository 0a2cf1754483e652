package dev.flint.vm;

/** A scripting error with a clean message (no Java stack). Also what host functions throw. */
public final class FlintError extends RuntimeException {
    /**
     * With stack-trace capture disabled, constructing one is cheap for routine script mistakes.
     */
    public FlintError(String message) {
        // No cause, no suppression and no stack trace: the message is all a script sees.
        super(message, null, false, false);
    }
}

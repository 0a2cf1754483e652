package dev.flint.engine;

import java.util.List;

/**
 * A typed command argument: how to parse it, and how to tab-complete it.
 */
public interface ArgType {
    /**
     * Converts the argument text into an object.
     *
     * @param sender the command's sender, for types that depend on it
     * @param input  the argument text, which may have spaces for {@link #greedy} types
     */
    Object parse(Object sender, String input);

    /** Completion candidates for a word typed so far; none by default. */
    default List<String> complete(Object sender, String prefix) {
        // A type that keeps this default offers no suggestions for its argument.
        return List.of();
    }

    /** True when the argument swallows the rest of the line (a reason, a message). */
    default boolean greedy() {
        // By default an argument takes a single word.
        return false;
    }
}

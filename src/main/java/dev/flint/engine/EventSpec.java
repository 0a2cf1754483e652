package dev.flint.engine;

import dev.flint.vm.Chunk;

/**
 * A subscribable event: its name, documentation, the variables it gives a handler and the
 * handlers currently bound to it.
 */
public final class EventSpec {

    /** One {@code on} block bound to its script. The {@code filter} is the quoted value after the event name, or null. */
    public record Handler(Script script, Chunk chunk, boolean[] used, String filter) {}

    /**
     * One shared empty array means fresh and cleared specs allocate nothing, and readers never
     * need a null check.
     */
    private static final Handler[] NONE = new Handler[0];

    public final String name;
    public final String doc;
    /** Whether a handler may stop the action. */
    public final boolean cancellable;
    /** Whether this event takes a quoted value ({@code on use_item "x"}). */
    public final boolean filterable;
    /** Variable names the handler may read. */
    public final String[] vars;
    /** Type names for {@link #vars}. */
    public final String[] varTypes;
    /** Extra data attached to the event by whoever registered it. */
    public final Object data;

    /** Compiled handlers. */
    public volatile Handler[] handlers = NONE;

    public EventSpec(String name, String doc, boolean cancellable, boolean filterable,
                     String[] vars, String[] varTypes, Object data) {
        this.name = name;
        this.doc = doc;
        this.cancellable = cancellable;
        this.filterable = filterable;
        this.vars = vars;
        this.varTypes = varTypes;
        this.data = data;
    }

    /** Removes the compiled handlers. */
    public void clear() {
        // The whole array is replaced rather than emptied, so a reader iterating the old array
        // finishes unaffected. The volatile field makes the new array visible to other threads.
        handlers = NONE;
    }

    /** A read-only view of the fired event, asked for a variable by slot. */
    public interface VarSource {
        Object get(int slot);
    }
}

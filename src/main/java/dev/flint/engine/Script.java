package dev.flint.engine;

import dev.flint.vm.CompiledScript;

import java.util.ArrayList;
import java.util.List;

/**
 * A loaded script: its compiled code plus the runtime state for its globals and
 * persisted variables.
 */
public final class Script {
    public final String name;
    public final Flint engine;
    public final CompiledScript code;

    /** Global variable slots, one per global the compiled code declares. */
    public final Object[] globals;
    /** Values of the persisted variables, one slot per persist name. */
    public final Object[] persist;
    /** Which persist slots have been modified. */
    public final boolean[] dirty;
    /** Which persist slots have been loaded. */
    public final boolean[] persistLoaded;
    /** Set once this script has been unloaded. */
    public volatile boolean unloaded;
    /** Scheduler tasks owned by this script. */
    final List<Object> tasks = new ArrayList<>();

    Script(String name, Flint engine, CompiledScript code) {
        this.name = name; this.engine = engine; this.code = code;
        // Slot counts come from the compiled code and are fixed here; code is final, so the arrays
        // always match it.
        this.globals = new Object[code.nGlobals];
        // persist, dirty and persistLoaded share one length, so slot i in each array refers to
        // persistNames[i].
        int n = code.persistNames.length;
        this.persist = new Object[n];
        this.dirty = new boolean[n];
        this.persistLoaded = new boolean[n];
    }
}

package dev.flint.vm;

import dev.flint.engine.ArgType;
import dev.flint.engine.EventSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A compiled script: main chunk plus its handlers, commands, timers and functions. */
public final class CompiledScript {
    public String name;
    public Chunk main;
    public int nGlobals;
    /**
     * The empty default means code can iterate this array without a null check.
     */
    public String[] persistNames = new String[0];

    /** An event handler: the spec it listens to, an optional filter, the code,
     *  and flags marking which event variables the body uses. */
    public record HandlerDef(EventSpec spec, String filter,
                      Chunk chunk, boolean[] used) {
    }

    /** One declared parameter of a command: its name, the source text of its
     *  argument type, the resolved {@link ArgType}, and whether it may be omitted. */
    public record ParamDef(String name, String typeName, ArgType type, boolean optional) {
    }

    /** A command: name, ordered parameters, metadata, and its body chunk. */
    public record CommandDef(String name, List<ParamDef> params, Map<String, List<String>> meta,
                             Chunk chunk) {
    }

    public record TimerDef(long millis, Chunk chunk) {
    }

    /**
     * These lists keep the order in which definitions were added.
     */
    public final List<HandlerDef> handlers = new ArrayList<>();
    public final List<CommandDef> commands = new ArrayList<>();
    public final List<TimerDef> timers = new ArrayList<>();
    /**
     * A LinkedHashSet keeps the first-use order and drops repeated module names.
     */
    public final Set<String> modules = new LinkedHashSet<>();
    /**
     * Functions and their signatures keep insertion order, so output built from these maps is
     * stable.
     */
    public final Map<String, FnValue> functions = new LinkedHashMap<>();
    public final Map<String, String> functionSigs = new LinkedHashMap<>();
}

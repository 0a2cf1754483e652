/*
 * Keeps, for each addon name, lists of the modules, types, events and argument types it added, so
 * that unregistering the addon removes exactly those. A Registration is made on the first call to
 * addon and reused for that name after that. Each registering method checks the name, then,
 * holding the Addons monitor, checks for a clash, registers and records the entry. It calls
 * engine.addonsChanged after releasing the monitor. Modules and types go into the engine's
 * registries, and events and argument types go into this class's own maps.
 */
package dev.flint.engine;

import dev.flint.api.Addon;
import dev.flint.api.AddonEvent;
import dev.flint.api.Cancellable;
import dev.flint.api.FlintApi;
import dev.flint.api.ModuleBuilder;
import dev.flint.vm.Native;
import dev.flint.vm.TypeRegistry;
import dev.flint.vm.Values;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Registration bookkeeping behind {@link FlintApi} and {@link Addon}: every module,
 * type, event and argument type a plugin adds is recorded under that plugin's name, so
 * it disappears again when the plugin unregisters.
 */
public final class Addons implements FlintApi {

    private final Flint engine;
    /**
     * Insertion order decides the order that addons() reports; every access happens in a method
     * synchronized on this object.
     */
    private final Map<String, Registration> addons = new LinkedHashMap<>();
    /** Event declarations by name. */
    final Map<String, EventSpec> events = new ConcurrentHashMap<>();
    /** Addon-provided argument types by name. */
    final Map<String, ArgType> argTypes = new ConcurrentHashMap<>();

    Addons(Flint engine) {
        this.engine = engine;
    }

    @Override
    public synchronized Addon addon(String name) {
        if (name == null || name.isBlank()) throw new IllegalArgumentException("an addon needs a name");
        // A repeated name returns the same Registration, so two callers asking for "maps" share
        // one record, and one unregister undoes what both added.
        return addons.computeIfAbsent(name, Registration::new);
    }

    @Override
    public synchronized List<String> addons() {
        List<String> out = new ArrayList<>();
        // An addon with nothing registered stays in the map but is left out of the list.
        for (Registration r : addons.values()) if (!r.isEmpty()) out.add(r.name);
        return out;
    }

    /** What an addon registered, grouped by kind; empty for an unknown addon. */
    public synchronized Map<String, List<String>> describe(String addon) {
        Registration r = addons.get(addon);
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (r == null) return out;
        // Copies are returned so later registrations or an unregister do not change what the
        // caller holds.
        out.put("modules", List.copyOf(r.modules));
        out.put("types", List.copyOf(r.types));
        out.put("events", List.copyOf(r.eventNames));
        out.put("argument types", List.copyOf(r.argTypeNames));
        return out;
    }

    @Override
    public String platform() { return engine.platform.name(); }

    @Override
    public Flint engine() { return engine; }

    private static void checkName(String name, String what) {
        // Accepts dot-separated segments that each start with a lower-case letter: "my_mod.sub2"
        // passes, while "My", "2x", "a..b" and null are rejected.
        if (name == null || !name.matches("[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)*")) {
            throw new IllegalArgumentException("invalid " + what + " name '" + name
                    + "': use lower-case letters, digits and _");
        }
    }

    // ------------------------------------------------------------ registration

    private final class Registration implements Addon {
        final String name;
        final List<String> modules = new ArrayList<>();
        final List<String> types = new ArrayList<>();
        final List<String> eventNames = new ArrayList<>();
        final List<String> argTypeNames = new ArrayList<>();

        Registration(String name) { this.name = name; }

        boolean isEmpty() {
            return modules.isEmpty() && types.isEmpty() && eventNames.isEmpty() && argTypeNames.isEmpty();
        }

        @Override public String name() { return name; }

        @Override
        public Addon module(String moduleName, String doc, Consumer<ModuleBuilder> definition) {
            // The factory runs the definition on a fresh BuiltModule each time it is called, so
            // the consumer runs once per instance the engine builds.
            return module(moduleName, doc, () -> {
                BuiltModule m = new BuiltModule(moduleName);
                definition.accept(m.builder());
                return m;
            });
        }

        @Override
        public Addon module(String moduleName, String doc, Supplier<? extends FlintModule> factory) {
            checkName(moduleName, "module");
            // checkName allows dots, so "a.b" passes there but is rejected here.
            if (moduleName.indexOf('.') >= 0)
                throw new IllegalArgumentException("module names cannot contain dots");
            // The existence check and the register call sit under one lock, so two threads cannot
            // both pass the check for the same name.
            synchronized (Addons.this) {
                // An existing module is never replaced.
                if (engine.modules.exists(moduleName))
                    throw new IllegalArgumentException("a module called '" + moduleName + "' already exists");
                engine.modules.register(moduleName, doc == null ? "" : doc, factory::get);
                modules.add(moduleName);
            }
            // Called outside the synchronized block, after the module is recorded.
            engine.addonsChanged();
            return this;
        }

        @Override
        public <T> Addon type(String typeName, Class<T> javaClass, String doc,
                              Consumer<TypeRegistry.Builder<T>> definition) {
            checkName(typeName, "type");
            synchronized (Addons.this) {
                if (engine.types.has(typeName))
                    throw new IllegalArgumentException("a type called '" + typeName + "' already exists");
                engine.types.register(typeName, javaClass, doc == null ? "" : doc, definition);
                types.add(typeName);
            }
            engine.addonsChanged();
            return this;
        }

        @Override
        public AddonEvent event(String eventName, String doc, boolean cancellable, String... variables) {
            checkName(eventName, "event");
            String[] names = new String[variables.length];
            String[] varTypes = new String[variables.length];
            for (int i = 0; i < variables.length; i++) {
                // The limit of 2 splits only at the first colon: "pos:location" gives name "pos"
                // and type "location", "count" gives type "any", and "a:b:c" gives name "a" and
                // type "b:c".
                String[] parts = variables[i].split(":", 2);
                names[i] = parts[0].trim();
                varTypes[i] = parts.length > 1 ? parts[1].trim() : "any";
                // "event" is reserved, and names such as "Pos" or "1x" fail; all variables are
                // validated before any state changes, so a bad one registers nothing.
                if (!names[i].matches("[a-z_][a-z0-9_]*") || names[i].equals("event"))
                    throw new IllegalArgumentException("invalid event variable '" + variables[i] + "'");
            }
            EventSpec spec = new EventSpec(eventName, doc == null ? "" : doc, cancellable, false,
                    names, varTypes, null);
            synchronized (Addons.this) {
                // The clash check asks the engine for the name rather than looking only in this
                // addon map.
                if (engine.event(eventName) != null)
                    throw new IllegalArgumentException("an event called '" + eventName + "' already exists");
                events.put(eventName, spec);
                eventNames.add(eventName);
            }
            engine.addonsChanged();
            return new Event(spec);
        }

        @Override
        public Addon argType(String typeName, ArgType type) {
            checkName(typeName, "argument type");
            synchronized (Addons.this) {
                if (engine.argType(typeName) != null)
                    throw new IllegalArgumentException("an argument type called '" + typeName + "' already exists");
                argTypes.put(typeName, type);
                argTypeNames.add(typeName);
            }
            engine.addonsChanged();
            return this;
        }

        @Override
        public void unregister() {
            synchronized (Addons.this) {
                // An addon with nothing left returns early without notifying the engine.
                if (isEmpty()) return;
                for (String m : modules) engine.modules.unregister(m);
                for (String t : types) engine.types.unregister(t);
                for (String e : eventNames) {
                    // Only specs still present in the map are cleared; a name already gone yields
                    // null and is skipped.
                    EventSpec spec = events.remove(e);
                    if (spec != null) spec.clear();
                }
                for (String at : argTypeNames) argTypes.remove(at);
                // The lists are emptied because addon() keeps returning this same object, and a
                // later registration under the same name must start from nothing.
                modules.clear();
                types.clear();
                eventNames.clear();
                argTypeNames.clear();
            }
            engine.addonsChanged();
        }
    }

    // ---------------------------------------------------------------- modules

    /**
     * A module declared with the {@link ModuleBuilder} DSL. The factory builds a fresh
     * instance on every call; {@link #reset()} runs the reset tasks, and
     * {@link #onUnload()} runs the reset tasks followed by the unload tasks.
     */
    private static final class BuiltModule extends FlintModule {
        /**
         * Tasks run in the order they were added through the builder.
         */
        private final List<Runnable> onReset = new ArrayList<>();
        private final List<Runnable> onUnload = new ArrayList<>();

        BuiltModule(String name) { super(name); }

        ModuleBuilder builder() {
            return new ModuleBuilder() {
                @Override public ModuleBuilder fn(String name, String signature, String doc, Native.Fn fn) {
                    checkName(name, "function");
                    BuiltModule.this.fn(name, signature, doc == null ? "" : doc, fn);
                    return this;
                }
                @Override public ModuleBuilder constant(String name, Object value, String doc) {
                    // The check uses the lower-cased name but the constant is stored as given, so
                    // "MAX_SIZE" passes as "max_size" and is registered as "MAX_SIZE".
                    checkName(name.toLowerCase(), "constant");
                    BuiltModule.this.constant(name, Values.wrap(value), doc == null ? "" : doc);
                    return this;
                }
                @Override public ModuleBuilder onReset(Runnable task) {
                    onReset.add(task);
                    return this;
                }
                @Override public ModuleBuilder onUnload(Runnable task) {
                    onUnload.add(task);
                    return this;
                }
            };
        }

        @Override public void reset() { for (Runnable r : onReset) r.run(); }

        @Override
        public void onUnload() {
            // Unloading runs every reset task first and then every unload task, so cleanup that
            // reset already covers need not be repeated in onUnload.
            for (Runnable r : onReset) r.run();
            for (Runnable r : onUnload) r.run();
        }
    }

    // ------------------------------------------------------------------ events

    /** Cancellation flag for a single {@code fire} call. */
    private static final class Token implements Cancellable {
        /**
         * Each fire call gets its own token, so a cancel during one firing never leaks into
         * another.
         */
        boolean cancelled;
        @Override public void cancel() { cancelled = true; }
        @Override public String toString() { return "event"; }
    }

    /** An event declared by an addon, fired through the engine. */
    private final class Event implements AddonEvent {
        final EventSpec spec;

        Event(EventSpec spec) { this.spec = spec; }

        @Override public String name() { return spec.name; }

        @Override public boolean inUse() { return spec.handlers.length > 0; }

        @Override
        public boolean fire(Object anchor, Object... values) {
            // With no handlers it returns false at once, without building a token or checking the
            // value count.
            if (spec.handlers.length == 0) return false;
            Token token = new Token();
            fireWith(anchor, token, values);
            // The result is true only if a handler called cancel on this firing's token.
            return token.cancelled;
        }

        @Override
        public void fireWith(Object anchor, Object event, Object... values) {
            if (spec.handlers.length == 0) return;
            // The count check happens only when a handler exists, so with no handlers any number
            // of values is accepted.
            if (values.length != spec.vars.length)
                throw new IllegalArgumentException("event " + spec.name + " has "
                        + spec.vars.length + " variables but " + values.length + " values were given");
            // Values are passed as an index lookup, so the engine reads each one by position as it
            // needs it.
            engine.fire(spec, anchor, event, i -> values[i]);
        }
    }
}

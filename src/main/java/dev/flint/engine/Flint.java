/*
 * Runs the engine's lifecycle: start and reload read config.properties, open the store and
 * databases, then parse every .fl file, compile the files with imports first, register each as a
 * module, load their saved variables and attach their handlers, timers and commands through the
 * Platform. save writes only changed variables and flushes modules, and a repeating autosave task
 * calls it. Platform, addon and network events all go through fire, which starts one Fiber per
 * matching handler. reload and shutdown save and unload before closing the stores, so changed data
 * reaches the old store first.
 */
package dev.flint.engine;

import dev.flint.api.Cancellable;
import dev.flint.db.Databases;
import dev.flint.lang.FlintSyntaxError;
import dev.flint.lang.Parser;
import dev.flint.lang.Ast;
import dev.flint.lib.Builtins;
import dev.flint.lib.ExtraModules;
import dev.flint.net.Network;
import dev.flint.store.FileStore;
import dev.flint.store.Json;
import dev.flint.store.KeyValueStore;
import dev.flint.store.SqlStore;
import dev.flint.vm.CompiledScript;
import dev.flint.vm.Compiler;
import dev.flint.vm.Display;
import dev.flint.vm.Fiber;
import dev.flint.vm.FlintError;
import dev.flint.vm.Native;
import dev.flint.vm.Reflect;
import dev.flint.vm.TypeRegistry;
import dev.flint.vm.Values;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * The engine: loads every script of the scripts folder, compiles it, binds its handlers,
 * commands and timers through the {@link Platform}, and saves its persisted variables.
 */
public final class Flint {

    /** How a start or reload went: the errors to show, the scripts loaded, the time it took. */
    public record Report(List<String> errors, int loaded, long millis) {}

    public final Platform platform;
    public final ModuleRegistry modules = new ModuleRegistry();
    public final TypeRegistry types = new TypeRegistry();
    public final Map<String, Native> builtins = new LinkedHashMap<>();
    /** The databases of config.properties, reopened on each reload. */
    public Databases databases;
    /** Settings from config.properties, re-read on each reload. */
    public long loopLimit = 5_000_000;
    public boolean debug;
    public boolean javaAccess = true;

    /**
     * Replaced in open on every start and reload; it is empty until then, and again when
     * config.properties fails to load.
     */
    private Config config = Config.empty();
    /**
     * Read by component: legacy, plain, or MiniMessage for any other value.
     */
    private String messageFormat = "minimessage";
    private final Addons addons = new Addons(this);
    /** The engine's own event: messages from other servers. */
    private final EventSpec networkSpec = new EventSpec("network.message",
            "A message from another server or the proxy, sent with network.send. Filter by channel: "
                    + "on network.message \"channel\":", false, true,
            new String[] { "source", "channel", "data" }, new String[] { "text", "text", "any" }, null);
    /**
     * The engine's own argument types; argType looks here before the platform and the addons, so
     * these names take precedence.
     */
    private final Map<String, ArgType> ownArgTypes = new LinkedHashMap<>();
    /**
     * Loaded scripts in compile order, imports before the scripts that import them; save, unload
     * and reload walk this list.
     */
    private final List<Script> order = new ArrayList<>();
    /** The module names that loaded scripts registered for themselves. */
    private final Set<String> scriptModules = new HashSet<>();
    /**
     * Set by open; null until the first start.
     */
    private KeyValueStore store;
    /**
     * Handle from platform.repeat for the autosave task, cancelled before each new schedule.
     */
    private Object autosave;
    private volatile boolean started;
    /**
     * Set while a reload from addonsChanged is queued, so many addon changes within one tick cause
     * a single reload.
     */
    private volatile boolean reloadPending;

    /**
     * Registers the built-in natives and extra modules, then the engine's own argument types: text
     * passes the input through, number parses a double, and message is greedy, so it takes the
     * rest of the command line.
     */
    public Flint(Platform platform) {
        this.platform = platform;
        Builtins.register(this);
        ExtraModules.register(this);
        ownArgTypes.put("text", (sender, input) -> input);
        ownArgTypes.put("number", (sender, input) -> {
            try {
                // Double.parseDouble also accepts forms such as 1e3; anything it rejects becomes a
                // FlintError that quotes the input.
                return Double.parseDouble(input);
            } catch (NumberFormatException e) {
                throw new FlintError("'" + input + "' is not a number");
            }
        });
        ownArgTypes.put("message", new ArgType() {
            @Override public Object parse(Object sender, String input) { return input; }
            @Override public boolean greedy() { return true; }
        });
    }

    // ------------------------------------------------------------------ lifecycle

    public Report start() {
        long t0 = System.currentTimeMillis();
        List<String> errors = new ArrayList<>();
        open(errors);
        // Started once the store is open: modules that scripts import read their data then.
        started = true;
        // Any config or storage error skips loading entirely, so the report then shows 0 scripts,
        // while autosave is still scheduled.
        int n = errors.isEmpty() ? loadAll(errors) : 0;
        scheduleAutosave();
        return new Report(errors, n, System.currentTimeMillis() - t0);
    }

    public synchronized Report reload() {
        long t0 = System.currentTimeMillis();
        // Saves into the still-open store before unloading, so changed variables are kept, then
        // resets the loaded modules and closes the stores before open reads the config again.
        save();
        unloadAll();
        for (FlintModule m : modules.loadedModules()) m.reset();
        closeStores();
        List<String> errors = new ArrayList<>();
        open(errors);
        int n = errors.isEmpty() ? loadAll(errors) : 0;
        scheduleAutosave();
        // Collects every module name the loaded scripts import, so retainOnly can keep just those
        // modules.
        Set<String> used = new HashSet<>();
        for (Script s : order) used.addAll(s.code.modules);
        modules.retainOnly(used);
        return new Report(errors, n, System.currentTimeMillis() - t0);
    }

    public synchronized void shutdown() {
        save();
        unloadAll();
        // Unlike reload, every loaded module is unloaded here, not only reset.
        for (String name : modules.loaded()) modules.unload(name);
        if (autosave != null) platform.cancelTask(autosave);
        autosave = null;
        closeStores();
        started = false;
    }

    public boolean started() { return started; }

    /** Saves every autosave-seconds of the config just read, in place of any earlier schedule. */
    private void scheduleAutosave() {
        if (autosave != null) platform.cancelTask(autosave);
        // autosave-seconds is clamped to at least 1 and turned into milliseconds: 0 or a negative
        // value saves every 1000 ms, and the default 60 saves every 60000 ms.
        autosave = platform.repeat(Math.max(1, config.getLong("autosave-seconds", 60)) * 1000, this::save);
    }

    /** Reads the config and opens the store and databases. */
    private void open(List<String> errors) {
        try {
            // A missing or broken config file is reported and replaced by an empty config, so
            // every setting below falls back to its default.
            config = Config.load(platform.dataDir().resolve("config.properties"));
        } catch (Exception e) {
            errors.add("config.properties: " + e.getMessage());
            config = Config.empty();
        }
        loopLimit = config.getLong("loop-limit", 5_000_000);
        debug = config.getBool("debug", false);
        javaAccess = config.getBool("java-access", true);
        messageFormat = config.get("message-format", "minimessage");
        // A new Databases is made each time so it holds the fresh config; on reload, closeStores
        // has already closed the previous one.
        databases = new Databases(config, platform.dataDir());
        try {
            // storage.type database keeps the store in the database named by storage.database
            // (default main), and any other value uses files under data. If that fails, the error
            // is recorded and the file store is used instead, so store is never null after open.
            store = config.get("storage.type", "file").equals("database")
                    ? new SqlStore(databases.get(config.get("storage.database", "main")))
                    : new FileStore(platform.dataDir().resolve("data"));
        } catch (Exception e) {
            errors.add("storage: " + e.getMessage());
            store = new FileStore(platform.dataDir().resolve("data"));
        }
    }

    private void closeStores() {
        // The store closes before the databases; a SqlStore works through one of them.
        if (store != null) store.close();
        if (databases != null) databases.close();
    }

    /** Writes changed persisted variables and flushes every loaded module. */
    private synchronized void save() {
        for (Script s : order) savePersists(s);
        for (FlintModule m : modules.loadedModules()) {
            try {
                // A module that fails is logged, and the remaining modules still flush.
                m.flush();
            } catch (Exception e) {
                platform.error("Could not save the module " + m.name() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Encodes only the slots marked dirty and clears each flag first; a value that Json cannot
     * encode is logged and left out, and its flag stays cleared.
     */
    private void savePersists(Script s) {
        Map<String, String> changed = new HashMap<>();
        for (int i = 0; i < s.persist.length; i++) {
            if (!s.dirty[i]) continue;
            s.dirty[i] = false;
            try {
                changed.put(s.code.persistNames[i], Json.encode(s.persist[i]));
            } catch (FlintError e) {
                platform.error(s.name + ": cannot save '" + s.code.persistNames[i] + "': " + e.getMessage());
            }
        }
        try {
            // Writes under the key script.<module>, e.g. script.shop for shop.fl; this runs even
            // when nothing changed.
            store.write("script." + module(s.name), changed, List.of());
        } catch (Exception e) {
            platform.error("Could not save the variables of " + s.name + ": " + e.getMessage());
        }
    }

    /** After start, an addon's change reloads the scripts once on the next tick. */
    public void addonsChanged() {
        // Nothing happens before start or while a reload is already queued, so several changes in
        // the same tick cause one reload.
        if (!started || reloadPending) return;
        reloadPending = true;
        // 50 ms is one server tick; reloadPending is cleared before the reload runs, so a change
        // made during the reload queues another one.
        platform.later(null, 50, () -> {
            reloadPending = false;
            Report r = reload();
            for (String e : r.errors()) platform.error(e);
            platform.info("Reloaded " + r.loaded() + " scripts after an addon change");
        });
    }

    // ------------------------------------------------------------------ scripts

    public Collection<Script> scripts() { return List.copyOf(order); }

    public Path scriptsDir() {
        Path dir = platform.dataDir().resolve("scripts");
        try {
            // Created on demand, so an empty scripts folder appears on first use; a failure only
            // warns, and the path is still returned.
            Files.createDirectories(dir);
        } catch (Exception e) {
            platform.warn("Cannot create " + dir + ": " + e.getMessage());
        }
        return dir;
    }

    private static String module(String fileName) {
        // Strips the three-character .fl extension: shop.fl becomes shop.
        return fileName.substring(0, fileName.length() - 3);
    }

    /** Parses, compiles and starts every script; returns how many loaded. */
    private int loadAll(List<String> errors) {
        // All files are read and parsed first, so compile can see every module and imports resolve
        // in any file order.
        Map<String, List<Ast.Stmt>> parsed = new LinkedHashMap<>();
        Map<String, String> sources = new HashMap<>();
        List<Path> files;
        try (Stream<Path> s = Files.list(scriptsDir())) {
            // Only .fl files, sorted by path, so the load order is the same on every run.
            files = s.filter(p -> p.getFileName().toString().endsWith(".fl")).sorted().toList();
        } catch (Exception e) {
            errors.add("scripts: " + e.getMessage());
            return 0;
        }
        for (Path p : files) {
            String name = p.getFileName().toString();
            try {
                String src = Files.readString(p, StandardCharsets.UTF_8);
                // The source is stored before parsing so that a syntax error can be formatted with
                // its source text.
                sources.put(module(name), src);
                parsed.put(module(name), Parser.parse(src));
            } catch (FlintSyntaxError e) {
                errors.add(e.format(name, sources.get(module(name))));
            } catch (Exception e) {
                errors.add(name + ": " + e.getMessage());
            }
        }
        Map<String, Integer> state = new HashMap<>();
        List<Script> loaded = new ArrayList<>();
        // state is shared across these calls, so a module imported by several scripts is compiled
        // only once.
        for (String mod : parsed.keySet())
            compile(mod, parsed, sources, state, new ArrayList<>(), loaded, errors);

        List<EventSpec> bound = new ArrayList<>();
        List<Platform.BoundCommand> commands = new ArrayList<>();
        // Saved variables are loaded before main runs, so a script's top-level code already sees
        // them.
        for (Script s : loaded) {
            order.add(s);
            loadPersists(s, errors);
            for (CompiledScript.HandlerDef h : s.code.handlers) {
                EventSpec spec = h.spec();
                // The handler array is replaced instead of changed in place, so a fire already
                // looping over the old array is unaffected.
                EventSpec.Handler[] old = spec.handlers;
                EventSpec.Handler[] now = java.util.Arrays.copyOf(old, old.length + 1);
                now[old.length] = new EventSpec.Handler(s, h.chunk(), h.used(), h.filter());
                spec.handlers = now;
            }
            // Runs the script's top-level code as a fiber with no anchor.
            Fiber.start(s, s.code.main, null);
            for (CompiledScript.TimerDef t : s.code.timers)
                s.tasks.add(platform.repeat(t.millis(), () -> Fiber.start(s, t.chunk(), null)));
            for (CompiledScript.CommandDef d : s.code.commands) commands.add(new Platform.BoundCommand(s, d));
        }
        // Only platform events with at least one handler are bound; addon and network events are
        // not passed to the platform.
        for (EventSpec spec : platform.events()) if (spec.handlers.length > 0) bound.add(spec);
        platform.bindEvents(bound);
        platform.bindCommands(commands);
        return loaded.size();
    }

    /** Compiles {@code mod} after the scripts it imports; state 1 = compiling, 2 = done. */
    private void compile(String mod, Map<String, List<Ast.Stmt>> parsed, Map<String, String> sources,
                         Map<String, Integer> state, List<String> path, List<Script> loaded, List<String> errors) {
        Integer st = state.get(mod);
        if (st != null) {
            // A module still at state 1 is on the current path: with path [a, b] and mod a, the
            // cycle is a -> b -> a, and both a and b are marked done and reported, so neither one
            // compiles.
            if (st == 1) {
                List<String> cycle = new ArrayList<>(path.subList(path.indexOf(mod), path.size()));
                cycle.add(mod);
                for (String m : cycle.subList(0, cycle.size() - 1)) {
                    state.put(m, 2);
                    errors.add(m + ".fl: import cycle: " + String.join(" -> ", cycle));
                }
            }
            return;
        }
        state.put(mod, 1);
        path.add(mod);
        for (Ast.Stmt stmt : parsed.get(mod)) {
            List<String> imported = stmt instanceof Ast.Import im ? im.modules()
                    : stmt instanceof Ast.FromImport fi ? List.of(fi.module()) : List.of();
            // Only imports of other scripts are followed, and not when a module of that name is
            // already registered.
            for (String other : imported)
                if (parsed.containsKey(other) && !modules.exists(other))
                    compile(other, parsed, sources, state, path, loaded, errors);
        }
        path.remove(path.size() - 1);
        if (state.get(mod) == 2) return; // part of a cycle, already reported
        state.put(mod, 2);
        String name = mod + ".fl";
        try {
            CompiledScript code = Compiler.compile(this, name, parsed.get(mod));
            Script s = new Script(name, this, code);
            // A script whose name is already taken by a module still loads but is not registered
            // as one; scriptModules records only the names registered here, so unload removes only
            // those.
            if (!modules.exists(mod)) {
                ScriptModule sm = new ScriptModule(mod, code);
                sm.script = s;
                modules.register(mod, "Functions of the script " + name + ".", () -> sm);
                scriptModules.add(mod);
            }
            loaded.add(s);
        } catch (FlintSyntaxError e) {
            errors.add(e.format(name, sources.get(mod)));
        }
    }

    /**
     * Fills the persist slots from the store by name; a name with nothing saved keeps its initial
     * value and persistLoaded stays false. Any failure, bad JSON included, is reported and stops
     * loading the rest of that script's values.
     */
    private void loadPersists(Script s, List<String> errors) {
        if (s.persist.length == 0) return;
        try {
            Map<String, String> saved = store.load("script." + module(s.name));
            for (int i = 0; i < s.persist.length; i++) {
                String json = saved.get(s.code.persistNames[i]);
                if (json == null) continue;
                s.persist[i] = Json.decode(json);
                s.persistLoaded[i] = true;
            }
        } catch (Exception e) {
            errors.add(s.name + ": cannot load saved variables: " + e.getMessage());
        }
    }

    private void unloadAll() {
        for (Script s : order) unload(s);
        order.clear();
    }

    private void unload(Script s) {
        // Marked unloaded first, so fire and the script's commands skip it even before its
        // handlers are removed.
        s.unloaded = true;
        for (Object task : s.tasks) platform.cancelTask(task);
        s.tasks.clear();
        for (CompiledScript.HandlerDef h : s.code.handlers) {
            EventSpec spec = h.spec();
            // Removes this script's handlers by identity, again by building a new array.
            spec.handlers = java.util.Arrays.stream(spec.handlers).filter(x -> x.script() != s)
                    .toArray(EventSpec.Handler[]::new);
        }
        String mod = module(s.name);
        // Only modules this engine registered for a script are unregistered; a name owned by
        // anything else stays.
        if (scriptModules.remove(mod)) modules.unregister(mod);
    }

    // ------------------------------------------------------------------ events and arguments

    public Addons addons() { return addons; }

    public EventSpec event(String name) {
        // Lookup order is network.message, then platform events, then addon events, so a platform
        // event hides an addon event with the same name.
        if (name.equals(networkSpec.name)) return networkSpec;
        EventSpec spec = platform.event(name);
        return spec != null ? spec : addons.events.get(name);
    }

    public Collection<EventSpec> allEvents() {
        List<EventSpec> out = new ArrayList<>(platform.events());
        out.addAll(addons.events.values());
        out.add(networkSpec);
        return out;
    }

    public ArgType argType(String name) {
        // The engine's own types first, then the platform's, then the addons', so a name in an
        // earlier table wins.
        ArgType t = ownArgTypes.get(name);
        if (t == null) t = platform.argType(name);
        return t != null ? t : addons.argTypes.get(name);
    }

    public Collection<String> argTypeNames() {
        List<String> out = new ArrayList<>(ownArgTypes.keySet());
        out.addAll(platform.argTypes());
        out.addAll(addons.argTypes.keySet());
        return out;
    }

    /** Runs every handler of {@code spec}. */
    public void fire(EventSpec spec, Object anchor, Object event, EventSpec.VarSource vars) {
        fire(spec, null, anchor, event, vars);
    }

    /** Runs the handlers of {@code spec} whose filter is none or {@code key} (any handler when key is null). */
    public void fire(EventSpec spec, String key, Object anchor, Object event, EventSpec.VarSource vars) {
        for (EventSpec.Handler h : spec.handlers) {
            if (h.script().unloaded) continue;
            // A filtered handler runs only when its filter equals key: on network.message "chat":
            // runs for the key chat, while unfiltered handlers run for any key.
            if (key != null && h.filter() != null && !h.filter().equals(key)) continue;
            // One slot per event variable plus the event object last; variables this handler never
            // reads stay null and are never fetched from vars.
            Object[] args = new Object[spec.vars.length + 1];
            for (int i = 0; i < spec.vars.length; i++) if (h.used()[i]) args[i] = Values.wrap(vars.get(i));
            args[spec.vars.length] = event;
            Fiber.start(h.script(), h.chunk(), anchor, args);
        }
    }

    public void cancelEvent(Object event) throws Exception {
        // Event objects implementing Cancellable are cancelled directly; any other object needs a
        // settable cancelled property through Reflect, or the script gets an error.
        if (event instanceof Cancellable c) c.cancel();
        else if (event == null || !Reflect.set(this, event, "cancelled", true))
            throw new FlintError("this event cannot be cancelled");
    }

    // ------------------------------------------------------------------ output

    public void send(Object target, Object message) {
        // A list sends to each of its elements in turn, nested lists included; any other target is
        // an error that names its type.
        if (target instanceof Audience a) a.sendMessage(component(message));
        else if (target instanceof List<?> list) for (Object o : list) send(o, message);
        else throw new FlintError("cannot send a message to " + (target == null ? "none" : typeName(target)));
    }

    public void broadcast(Object message) {
        platform.everyone().sendMessage(component(message));
    }

    /** A value as chat text, by the configured message-format. */
    public Component component(Object value) {
        // Components pass through unchanged; anything else becomes text through Display.str and is
        // parsed by message-format: legacy reads & codes, plain keeps the text literal, and any
        // other value reads MiniMessage tags.
        if (value instanceof Component c) return c;
        String text = Display.str(value);
        return switch (messageFormat) {
            case "legacy" -> LegacyComponentSerializer.legacyAmpersand().deserialize(text);
            case "plain" -> Component.text(text);
            default -> MiniMessage.miniMessage().deserialize(text);
        };
    }

    public String typeName(Object v) {
        // Built-in value types are named by Values.typeName, anything else by the registered type
        // for the object's class.
        String n = Values.typeName(v);
        return n != null ? n : types.resolve(v.getClass()).name;
    }

    // ------------------------------------------------------------------ network and storage

    public Network network() { return platform.network(); }

    public KeyValueStore store() { return store; }

    /** A packet from another server: fires {@code on network.message "channel":}. */
    public void networkMessage(String source, String channel, String json) {
        Object data;
        try {
            // Bad JSON is only logged as a warning, and no handler runs.
            data = Json.decode(json);
        } catch (FlintError e) {
            platform.warn("Bad network message on " + channel + " from " + source + ": " + e.getMessage());
            return;
        }
        Object[] values = { source, channel, data };
        // The channel is the fire key, so handlers filtered by a channel see only their own
        // messages; the variables are source, channel and data in that order.
        fire(networkSpec, channel, null, null, i -> values[i]);
    }

    /** {@code /name <required> [optional]}. */
    public static String usage(CompiledScript.CommandDef d) {
        // A command give with a required player and an optional amount gives /give <player>
        // [amount].
        StringBuilder sb = new StringBuilder("/").append(d.name());
        for (CompiledScript.ParamDef p : d.params())
            sb.append(p.optional() ? " [" : " <").append(p.name()).append(p.optional() ? "]" : ">");
        return sb.toString();
    }
}

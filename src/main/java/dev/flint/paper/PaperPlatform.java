/*
 * Implements the engine's Platform on Paper's region-aware schedulers: timers use the global
 * region scheduler, tasks with an entity owner use that entity's scheduler, and async work uses
 * the async scheduler. Events are bound by one anonymous Listener per event class, which hands the
 * event's variables to engine.fire. Commands are ScriptCommand objects in the server's command map
 * under the flint prefix. bindEvents and bindCommands first remove what they bound before, so each
 * reload replaces the previous set, and engine must be set before any event or command fires.
 */
package dev.flint.paper;

import dev.flint.engine.ArgType;
import dev.flint.engine.EventSpec;
import dev.flint.engine.Flint;
import dev.flint.engine.Platform;
import dev.flint.vm.CompiledScript;
import dev.flint.vm.Fiber;
import dev.flint.vm.FlintError;
import dev.flint.vm.Reflect;
import dev.flint.vm.Values;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/** Flint's platform on Paper: scheduling, output, events, commands and argument types. */
public final class PaperPlatform implements Platform {

    /** Where simple class names of {@code on event "Name"} are looked for. */
    private static final String[] EVENT_PACKAGES = {
            "org.bukkit.event.block", "org.bukkit.event.enchantment", "org.bukkit.event.entity",
            "org.bukkit.event.hanging", "org.bukkit.event.inventory", "org.bukkit.event.player",
            "org.bukkit.event.raid", "org.bukkit.event.server", "org.bukkit.event.vehicle",
            "org.bukkit.event.weather", "org.bukkit.event.world", "io.papermc.paper.event.block",
            "io.papermc.paper.event.entity", "io.papermc.paper.event.player", "io.papermc.paper.event.server",
            "com.destroystokyo.paper.event.block", "com.destroystokyo.paper.event.entity",
            "com.destroystokyo.paper.event.player", "com.destroystokyo.paper.event.server" };

    private final FlintPaper plugin;
    final PaperNetwork network;
    /**
     * Not set by the constructor; listeners, commands and read all use it.
     */
    Flint engine;
    private final PaperEvents events = new PaperEvents();
    /**
     * Listeners and commands from the last binding, removed at the start of the next one.
     */
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Command> commands = new ArrayList<>();
    private final Map<String, ArgType> argTypes = new LinkedHashMap<>();

    PaperPlatform(FlintPaper plugin) {
        this.plugin = plugin;
        this.network = new PaperNetwork(plugin, this);
        // A failed lookup throws with the input filled into the message, e.g. no world named
        // 'nethr'; completion lists the online players' names or the loaded worlds' names.
        argTypes.put("player", named(n -> Bukkit.getPlayerExact(n), "no player named '%s' is online",
                () -> Bukkit.getOnlinePlayers().stream().map(Player::getName).toList()));
        argTypes.put("world", named(Bukkit::getWorld, "no world named '%s'",
                () -> Bukkit.getWorlds().stream().map(World::getName).toList()));
    }

    /** An argument type that finds a thing by name and completes the names there are. */
    private static ArgType named(Function<String, Object> find, String missing,
                                 java.util.function.Supplier<List<String>> names) {
        return new ArgType() {
            @Override public Object parse(Object sender, String input) {
                Object o = find.apply(input);
                if (o == null) throw new FlintError(String.format(missing, input));
                return o;
            }

            @Override public List<String> complete(Object sender, String prefix) {
                // Matching ignores case: the prefix St offers both Steve and stone.
                String p = prefix.toLowerCase(Locale.ROOT);
                return names.get().stream().filter(n -> n.toLowerCase(Locale.ROOT).startsWith(p)).toList();
            }
        };
    }

    @Override public String name() { return "paper"; }
    @Override public Path dataDir() { return plugin.getDataFolder().toPath(); }
    @Override public void info(String message) { plugin.getLogger().info(message); }
    @Override public void warn(String message) { plugin.getLogger().warning(message); }
    @Override public void error(String message) { plugin.getLogger().severe(message); }

    // ---- scheduling ----

    private static long ticks(long millis) { return (millis + 49) / 50; }

    @Override public void later(Object owner, long delay, Runnable task) {
        // ticks rounds up to whole 50 ms ticks: 0 stays 0, 1 to 50 ms become 1, and 51 ms becomes
        // 2.
        long t = ticks(delay);
        if (owner instanceof Entity e) {
            // An entity's task follows that entity across regions; a delay under one tick uses
            // run, because runDelayed needs at least one tick. task is also passed as the retired
            // callback, so it still runs if the entity is removed.
            ScheduledTask s = t < 1 ? e.getScheduler().run(plugin, x -> task.run(), task)
                    : e.getScheduler().runDelayed(plugin, x -> task.run(), task, t);
            // A null result means the entity's scheduler did not take the task, so it falls
            // through to the global region scheduler.
            if (s != null) return;
        }
        // The global region scheduler is used when there is no owner or the owner is not an
        // entity, with the same split between run and runDelayed.
        if (t < 1) plugin.getServer().getGlobalRegionScheduler().run(plugin, x -> task.run());
        else plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, x -> task.run(), t);
    }

    @Override public void async(Runnable task) {
        plugin.getServer().getAsyncScheduler().runNow(plugin, x -> task.run());
    }

    @Override public Object repeat(long period, Runnable task) {
        // Clamped to one tick, so a period of zero repeats every tick; the first run also waits
        // one period.
        long t = Math.max(1, ticks(period));
        return plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, x -> task.run(), t, t);
    }

    @Override public void cancelTask(Object task) {
        // Anything that is not a ScheduledTask is ignored, null included.
        if (task instanceof ScheduledTask t) t.cancel();
    }

    /**
     * The Server is itself an Audience, so broadcast goes through it.
     */
    @Override public Audience everyone() { return plugin.getServer(); }

    // ---- events ----

    @Override public void cancelEvent(Object handle) {
        // Here the handle is a Listener; unregistering it detaches it from every event it listened
        // to.
        if (handle instanceof Listener l) HandlerList.unregisterAll(l);
    }

    @Override public EventSpec event(String scriptName) { return events.specs.get(scriptName); }

    @Override public Collection<EventSpec> events() { return events.specs.values(); }

    @Override public void bindEvents(Collection<EventSpec> specs) {
        for (Listener l : listeners) cancelEvent(l);
        listeners.clear();
        for (EventSpec spec : specs) {
            // The generic spec gets one listener for each distinct class name used as a filter, so
            // two scripts handling the same class name share a single listener.
            if (spec == events.generic) {
                Set<String> names = new LinkedHashSet<>();
                for (EventSpec.Handler h : spec.handlers) names.add(h.filter());
                for (String name : names) bindGeneric(spec, name);
            } else if (spec.data instanceof PaperEvents.Binding<?> b) {
                bind(spec, b);
            }
        }
    }

    private <E extends Event> void bind(EventSpec spec, PaperEvents.Binding<E> b) {
        // The anchor and the variables are read from the cast event; a variable is computed only
        // when the engine asks for its slot, and engine.fire asks only for slots a handler uses.
        listen(b.cls, e -> engine.fire(spec, b.anchor.apply(b.cls.cast(e)), e,
                slot -> b.vars[slot].get().apply(b.cls.cast(e))));
    }

    private void bindGeneric(EventSpec spec, String name) {
        Class<? extends Event> cls = eventClass(name);
        if (cls == null) {
            warn("Unknown event class '" + name + "': give a Bukkit or Paper event name or a full class name");
            return;
        }
        listen(cls, e -> {
            Object[] vars = new Object[spec.vars.length];
            // Unlike typed bindings, every variable is read up front by reflection, each one under
            // the property name the generic spec declares.
            for (int i = 0; i < vars.length; i++) vars[i] = read(e, spec.vars[i]);
            // The anchor is the first of variables 0, 1 and 2 that is not null; if all three are
            // null, the anchor is null.
            Object anchor = vars[0] != null ? vars[0] : vars[1] != null ? vars[1] : vars[2];
            // The class name is the fire key, so only handlers filtered by this name run.
            engine.fire(spec, name, anchor, e, slot -> vars[slot]);
        });
    }

    private Object read(Event e, String property) {
        try {
            Object v = Reflect.get(engine, e, property);
            // A missing property, or any exception while reading it, gives null.
            return v == Reflect.MISSING ? null : v;
        } catch (Exception ex) {
            return null;
        }
    }

    private Class<? extends Event> eventClass(String name) {
        List<String> candidates = new ArrayList<>();
        // A dotted name is tried only as a full class name; a simple name is tried in each listed
        // package in order, and the first match wins.
        if (name.contains(".")) candidates.add(name);
        else for (String p : EVENT_PACKAGES) candidates.add(p + "." + name);
        for (String c : candidates) {
            try {
                // false skips static initialisation; a class that exists but is not an Event is
                // passed over.
                Class<?> cls = Class.forName(c, false, plugin.getClass().getClassLoader());
                if (Event.class.isAssignableFrom(cls)) return cls.asSubclass(Event.class);
            } catch (ClassNotFoundException | LinkageError ignored) {
                // not in this package
            }
        }
        return null;
    }

    private void listen(Class<? extends Event> cls, java.util.function.Consumer<Event> run) {
        Listener l = new Listener() {};
        // The executor runs only for events that are instances of cls; the final false means
        // cancelled events still reach scripts.
        plugin.getServer().getPluginManager().registerEvent(cls, l, EventPriority.NORMAL, (x, e) -> {
            if (cls.isInstance(e)) run.accept(e);
        }, plugin, false);
        listeners.add(l);
    }

    // ---- commands ----

    @Override public void bindCommands(List<BoundCommand> bound) {
        CommandMap map = plugin.getServer().getCommandMap();
        for (Command c : commands) {
            // Each old command is unregistered and also removed by identity from the
            // known-commands map, under every label it took there.
            c.unregister(map);
            map.getKnownCommands().values().removeIf(v -> v == c);
        }
        commands.clear();
        for (BoundCommand b : bound) {
            Command c = new ScriptCommand(b);
            // Registered with the fallback prefix flint, so /flint:name also reaches it.
            map.register("flint", c);
            commands.add(c);
        }
    }

    @Override public ArgType argType(String name) { return argTypes.get(name); }

    @Override public Collection<String> argTypes() { return argTypes.keySet(); }

    @Override public dev.flint.net.Network network() { return network; }

    private static String meta(CompiledScript.CommandDef d, String key) {
        // Only the first value of a meta key counts; a missing or empty key gives null.
        List<String> v = d.meta().get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** A script's command in the command map. */
    private final class ScriptCommand extends Command {
        private final BoundCommand bound;
        private final CompiledScript.CommandDef def;
        /**
         * Time of the last accepted use per sender, keyed by entity UUID, or by name for senders
         * that are not entities, such as the console.
         */
        private final Map<String, Long> lastUse = new ConcurrentHashMap<>();

        ScriptCommand(BoundCommand bound) {
            // Description and aliases come from the command's meta and default to empty; the usage
            // line comes from Flint.usage.
            super(bound.def().name(), java.util.Objects.requireNonNullElse(meta(bound.def(), "description"), ""),
                    Flint.usage(bound.def()), bound.def().meta().getOrDefault("aliases", List.of()));
            this.bound = bound;
            this.def = bound.def();
        }

        private void fail(CommandSender sender, String message) {
            sender.sendMessage(Component.text(message, NamedTextColor.RED));
        }

        private void usage(CommandSender sender) {
            String u = meta(def, "usage");
            // A usage meta is formatted like any chat message by message-format; without one, the
            // generated usage is shown in red.
            if (u != null) sender.sendMessage(engine.component(u));
            else fail(sender, "Usage: " + Flint.usage(def));
        }

        /** Why the sender may not run it, or null. */
        private String refusal(CommandSender sender) {
            String executor = meta(def, "executor");
            // The executor check runs before the permission check, so the first one that fails
            // gives the message.
            if ("player".equals(executor) && !(sender instanceof Player)) return "Only players can use this command.";
            if ("console".equals(executor) && !(sender instanceof ConsoleCommandSender))
                return "Only the console can use this command.";
            String permission = meta(def, "permission");
            if (permission != null && !sender.hasPermission(permission))
                return "You don't have permission to use this command.";
            return null;
        }

        @Override public boolean execute(CommandSender sender, String label, String[] args) {
            // A command of an unloaded script does nothing and shows nothing until bindCommands
            // removes it.
            if (bound.script().unloaded) return true;
            String refused = refusal(sender);
            if (refused != null) {
                fail(sender, refused);
                return true;
            }
            String cooldown = meta(def, "cooldown");
            String who = sender instanceof Entity e ? e.getUniqueId().toString() : sender.getName();
            long now = System.currentTimeMillis();
            if (cooldown != null) {
                Long last = lastUse.get(who);
                // The cooldown meta is in milliseconds: with 5000 and a last use at t, a call at t
                // + 2000 leaves 3000 ms and is refused, while a first use leaves 0.
                long left = last == null ? 0 : last + Long.parseLong(cooldown) - now;
                if (left > 0) {
                    String m = meta(def, "cooldown_message");
                    if (m != null) sender.sendMessage(engine.component(m));
                    else fail(sender, "Please wait " + Values.durText(Duration.ofMillis(left))
                            + " before using /" + def.name() + " again.");
                    return true;
                }
            }
            List<CompiledScript.ParamDef> params = def.params();
            // One slot per parameter plus the sender last; skipped optional parameters stay null.
            Object[] values = new Object[params.size() + 1];
            int at = 0;
            for (int k = 0; k < params.size(); k++) {
                CompiledScript.ParamDef p = params.get(k);
                // Running out of words skips optional parameters but stops with the usage line at
                // a required one.
                if (at >= args.length) {
                    if (p.optional()) continue;
                    usage(sender);
                    return true;
                }
                // A greedy type takes every remaining word, joined by spaces, and ends the scan:
                // args [Steve, hello, there] with player then message gives Steve and "hello
                // there".
                String input = p.type().greedy() ? String.join(" ", List.of(args).subList(at, args.length)) : args[at];
                at = p.type().greedy() ? args.length : at + 1;
                try {
                    values[k] = p.type().parse(sender, input);
                } catch (FlintError e) {
                    fail(sender, e.getMessage());
                    usage(sender);
                    return true;
                }
            }
            // Leftover words mean too many arguments, which also shows the usage.
            if (at < args.length) {
                usage(sender);
                return true;
            }
            values[params.size()] = sender;
            // The cooldown starts only after every check and every parse has passed.
            if (cooldown != null) lastUse.put(who, now);
            // The fiber is anchored to the sender, which is also the last argument.
            Fiber.start(bound.script(), def.chunk(), sender, values);
            return true;
        }

        @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            // No suggestions for an unloaded script or for a sender the executor or permission
            // check refuses.
            if (bound.script().unloaded || refusal(sender) != null || args.length == 0) return List.of();
            int index = args.length - 1;
            List<CompiledScript.ParamDef> params = def.params();
            // The word being typed belongs to the parameter at its index, or to a greedy one before it.
            for (int k = 0; k < params.size() && k <= index; k++) {
                ArgType t = params.get(k).type();
                // Typing the third word with params player then message: k=0 is neither the index
                // nor greedy, and k=1 is greedy, so message completes it; with no greedy
                // parameter, the loop reaches k equal to the index.
                if (k == index || t.greedy()) return t.complete(sender, args[index]);
            }
            return List.of();
        }
    }
}

// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Plugins, and the listeners that events are dispatched to in priority order. */
public class PluginManager {
    private record Registration(Class<?> type, Listener listener, EventPriority priority, EventExecutor executor,
                                Plugin plugin, boolean ignoreCancelled) {}

    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public void addPlugin(Plugin plugin) { plugins.add(plugin); }

    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    /** Registers every method marked with {@link EventHandler} that takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods finds only public methods, while Bukkit also registers handlers declared
        // private or protected on the listener's own class.
        for (Method m : listener.getClass().getMethods()) {
            if (!m.isAnnotationPresent(EventHandler.class) || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            // Every handler gets NORMAL priority and ignoreCancelled false, while Bukkit reads
            // both from the EventHandler annotation.
            registerEvent(m.getParameterTypes()[0].asSubclass(Event.class), listener, EventPriority.NORMAL, (l, e) -> {
                try {
                    m.invoke(l, e);
                } catch (ReflectiveOperationException ex) {
                    throw new RuntimeException(ex.getCause() != null ? ex.getCause() : ex);
                }
            }, plugin, false);
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        registrations.add(new Registration(event, listener, priority, executor, plugin, ignoreCancelled));
    }

    public void unregisterAll(Listener listener) {
        registrations.removeIf(r -> r.listener() == listener);
    }

    public void unregisterAll(Plugin plugin) {
        registrations.removeIf(r -> r.plugin() == plugin);
    }

    /** Hands the event to each listener of its class (or a superclass), lowest priority first. */
    public void callEvent(Event event) {
        List<Registration> order = new ArrayList<>();
        for (Registration r : registrations) if (r.type().isInstance(event)) order.add(r);
        order.sort((a, b) -> a.priority().compareTo(b.priority()));
        for (Registration r : order) {
            if (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            if (!r.plugin().isEnabled()) continue;
            try {
                r.executor().execute(r.listener(), event);
            } catch (RuntimeException ex) {
                r.plugin().getLogger().severe("Could not pass " + event.getEventName() + " to "
                        + r.plugin().getName() + ": " + ex);
            }
        }
    }
}

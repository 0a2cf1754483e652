// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Services that plugins provide to each other; the highest priority provider wins. */
public class ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new CopyOnWriteArrayList<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // No ServiceRegisterEvent is fired, while Bukkit's services manager fires one on each
        // registration.
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    public void unregisterAll(Plugin plugin) {
        // No ServiceUnregisterEvent is fired either.
        providers.removeIf(r -> r.getPlugin() == plugin);
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<T> best = null;
        for (RegisteredServiceProvider<?> r : providers)
            if (r.getService() == service && (best == null || r.getPriority().compareTo(best.getPriority()) > 0))
                best = (RegisteredServiceProvider<T>) r;
        return best;
    }

    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> r = getRegistration(service);
        return r == null ? null : r.getProvider();
    }

    public Collection<Class<?>> getKnownServices() {
        Collection<Class<?>> out = new LinkedHashSet<>();
        for (RegisteredServiceProvider<?> r : providers) out.add(r.getService());
        return new ArrayList<>(out);
    }
}

package dev.flint.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The module system: a cheap INDEX plus a per-module FACTORY.
 *
 * The registry records (name, doc, factory); {@link FlintModule} instances are
 * built LAZILY on first use and cached, so modules that are never imported are
 * never constructed.
 *
 * Thread-safe: the index is a synchronized map and the constructed instances
 * live in a concurrent map.
 */
public final class ModuleRegistry {
    private record Entry(String doc, Supplier<FlintModule> factory) {}

    /** All known modules: name -> entry. Insertion-ordered for stable listings. */
    private final Map<String, Entry> entries = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Lazily-constructed instances. */
    private final Map<String, FlintModule> loaded = new ConcurrentHashMap<>();

    /** Register (or replace) a module under {@code name}; {@code doc} shows in listings. */
    public void register(String name, String doc, Supplier<FlintModule> factory) {
        entries.put(name, new Entry(doc, factory));
    }

    public boolean exists(String name) {
        return entries.containsKey(name);
    }

    /** All registered module names, in registration order. */
    public Collection<String> names() {
        // A synchronized map's key view must be iterated under the map's own lock; copying it
        // there gives callers a snapshot that later register or unregister calls cannot change.
        synchronized (entries) { return new ArrayList<>(entries.keySet()); }
    }

    /** The one-line doc for a registered module. */
    public String doc(String name) {
        return entries.get(name).doc();
    }

    /** The module instance, constructed on first use. */
    public FlintModule get(String name) {
        // ConcurrentHashMap runs the factory at most once per absent name, so concurrent first
        // imports of the same module share one instance.
        return loaded.computeIfAbsent(name, n -> entries.get(n).factory().get());
    }

    /** Names of the modules constructed so far, sorted. */
    public List<String> loaded() {
        List<String> out = new ArrayList<>(loaded.keySet());
        Collections.sort(out);
        return out;
    }

    /** Every module constructed so far, as a live view of the instance cache. */
    public Collection<FlintModule> loadedModules() {
        // This is not a copy: later loads and unloads show through, and the cache can be changed
        // while it is being iterated.
        return loaded.values();
    }

    /** Drop ONE constructed module instance so the next import cold-starts it.
     *  Modules that are not constructed are a no-op. */
    public void unload(String name) {
        FlintModule m = loaded.remove(name);
        // onUnload runs only when an instance was actually removed, so unloading twice or
        // unloading a never-built module calls nothing.
        if (m != null) m.onUnload();
    }

    /** Remove a module entirely - instance AND registration - so a later import
     *  of it no longer finds it. */
    public void unregister(String name) {
        // The instance is unloaded first, so its onUnload runs while its registration still
        // exists.
        unload(name);
        entries.remove(name);
    }

    /** Is this module currently constructed? */
    public boolean isLoaded(String name) {
        return loaded.containsKey(name);
    }

    /** Unload every constructed module whose name is NOT in {@code used};
     *  registrations are kept, so those modules can be constructed again. */
    public void retainOnly(Set<String> used) {
        // The loop walks a copy of the names. The remove result is checked again because another
        // thread may already have unloaded the same name, and only the thread that removed it
        // calls onUnload.
        for (String name : new ArrayList<>(loaded.keySet())) {
            if (used.contains(name)) continue;
            FlintModule m = loaded.remove(name);
            if (m != null) m.onUnload();
        }
    }
}

/*
 * Keeps script data in a concurrent in-memory map, loaded once from the backend when the engine
 * has already started, and tracks unsaved writes in the changed and removed key sets. The script
 * functions change the map through put or an atomic merge, moving the key into one set and out of
 * the other. flush drains both sets into a single backend write of JSON strings plus deleted keys,
 * and puts them back if that write fails. fetch reads one key from the backend and refreshes the
 * cache only when that key has no unsaved local change.
 */
package dev.flint.lib;

import dev.flint.engine.FlintModule;
import dev.flint.store.Json;
import dev.flint.vm.FlintError;
import dev.flint.vm.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * {@code storage} — simple persistent data with no read-modify-write race: {@code add} does the
 * whole increment atomically. Data is cached in memory and saved to the backend on the autosave
 * interval.
 */
final class StorageModule extends FlintModule {

    /**
     * Used both as the module name and as the backend namespace for load, get and write.
     */
    private static final String NS = "storage";

    private final dev.flint.engine.Flint engine;
    /**
     * ConcurrentHashMap holds no null values, so a missing key and a deleted key look the same
     * here.
     */
    private final Map<String, Object> data = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Set<String> changed = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final java.util.Set<String> removed = java.util.concurrent.ConcurrentHashMap.newKeySet();

    StorageModule(dev.flint.engine.Flint engine) {
        super(NS);
        this.engine = engine;
        // If the engine has not started, the module begins with an empty map; a load failure is
        // logged and keeps whatever entries were read before it.
        if (engine.started()) {
            try {
                for (var entry : engine.store().load(NS).entrySet()) {
                    Object value = Json.decode(entry.getValue());
                    // Entries whose JSON decodes to null are skipped because the map cannot hold
                    // null.
                    if (value != null) data.put(entry.getKey(), value);
                }
            } catch (Exception exception) {
                engine.platform.error("Could not load storage data: " + exception.getMessage());
            }
        }

        fn("get", "(key, [default])", "Stored value for a key, or the default.", (fiber, args) -> {
            Object value = data.get(Values.key(args[0]));
            // A stored value always wins over the default; with no default and no value the result
            // is null.
            return value != null ? value : (args.length > 1 ? args[1] : null);
        });
        fn("set", "(key, value)", "Stores a value (none deletes the key).", (fiber, args) -> {
            put(Values.key(args[0]), args[1]);
            return null;
        });
        fn("add", "(key, amount)", "Adds a number to a stored number and returns the new value.", (fiber, args) -> {
            String key = Values.key(args[0]);
            double delta = Values.num(args[1]);
            // merge runs atomically per key: an absent key stores the amount itself, and a
            // non-Double old value counts as 0, so 5.0 plus 2 gives 7.0 and "x" plus 2 gives 2.0.
            Object now = data.merge(key, delta, (old, d) -> ((old instanceof Double n ? n : 0.0) + delta));
            // Cancels a pending delete so the next flush writes the new number instead.
            removed.remove(key);
            changed.add(key);
            return now;
        });
        fn("has", "(key)", "True if the key is stored.", (fiber, args) -> data.containsKey(Values.key(args[0])));
        fn("delete", "(key)", "Deletes a key.", (fiber, args) -> {
            put(Values.key(args[0]), null);
            return null;
        });
        fn("keys", "([prefix])", "All stored keys, optionally only those starting with a prefix.", (fiber, args) -> {
            // With no prefix, the empty string matches every key.
            String prefix = args.length > 0 ? Values.str(args[0]) : "";
            List<Object> out = Values.list();
            for (String k : data.keySet()) if (k.startsWith(prefix)) out.add(k);
            return out;
        });
        fn("fetch", "(key)", "Reads the latest value straight from the backend (use when another server "
                + "may have changed it).", (fiber, args) -> {
            String key = Values.key(args[0]);
            return fiber.await(() -> {
                String json = engine.store().get(NS, key);
                Object value = json == null ? null : Json.decode(json);
                // An unsaved local write wins, so the backend value only replaces the cache once
                // this key has been flushed.
                if (!changed.contains(key)) {
                    if (value == null) data.remove(key);
                    else data.put(key, value);
                }
                return value;
            });
        });
        fn("save", "()", "Writes pending changes now instead of waiting for the autosave.", (fiber, args) ->
                fiber.await(() -> {
                    flush();
                    return null;
                }));
    }

    private void put(String key, Object value) {
        if (value == null) {
            data.remove(key);
            changed.remove(key);
            removed.add(key);
        } else {
            data.put(key, value);
            removed.remove(key);
            changed.add(key);
        }
    }

    @Override
    public synchronized void flush() {
        Map<String, String> out = new java.util.HashMap<>();
        for (String k : new ArrayList<>(changed)) {
            // The key is unmarked before its value is read, so a write that lands after this point
            // marks it again for the next flush.
            changed.remove(k);
            Object v = data.get(k);
            // A null here means the key was deleted after being marked, and removed already covers
            // it. Lists and maps are written below.
            if (v != null && !(v instanceof List || v instanceof Map)) encode(out, k, v);
        }
        // Lists and maps may have been changed in place, so they are always written.
        for (var entry : data.entrySet()) {
            if (entry.getValue() instanceof List || entry.getValue() instanceof Map) {
                encode(out, entry.getKey(), entry.getValue());
            }
        }
        List<String> gone = new ArrayList<>(removed);
        // Only the snapshot is removed, so deletes added during the flush wait for the next one.
        removed.removeAll(gone);
        if (out.isEmpty() && gone.isEmpty()) return;
        try {
            engine.store().write(NS, out, gone);
        } catch (Exception ex) {
            // On failure every attempted key is marked again, so the next flush retries it.
            changed.addAll(out.keySet());
            removed.addAll(gone);
            engine.platform.error("Could not save storage data: " + ex.getMessage());
        }
    }

    /** A value that JSON cannot hold is reported with its key and skipped; the others are still written. */
    private void encode(Map<String, String> out, String key, Object value) {
        try {
            out.put(key, Json.encode(value));
        } catch (FlintError ex) {
            engine.platform.error("Could not save storage key '" + key + "': " + ex.getMessage());
        }
    }

}

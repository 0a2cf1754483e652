package dev.flint.store;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Persistent store keeping one JSON object per namespace in {@code <dir>/<namespace>.json}. Each
 * value is kept as the JSON value itself, so the files stay readable.
 */
public final class FileStore implements KeyValueStore {
    private final Path dir;

    /** A store over the files in {@code dir}, created on the first write. */
    public FileStore(Path dir) {
        this.dir = dir;
    }

    @Override
    public synchronized Map<String, String> load(String ns) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        for (var e : read(ns).entrySet()) out.put(e.getKey(), Json.COMPACT.toJson(e.getValue()));
        return out;
    }

    @Override
    public synchronized String get(String ns, String key) throws IOException {
        JsonElement v = read(ns).get(key);
        return v == null ? null : Json.COMPACT.toJson(v);
    }

    @Override
    public synchronized void write(String ns, Map<String, String> changed, Collection<String> removed) throws IOException {
        if (changed.isEmpty() && removed.isEmpty()) return;
        JsonObject o = read(ns);
        for (var e : changed.entrySet()) o.add(e.getKey(), JsonParser.parseString(e.getValue()));
        for (String k : removed) o.remove(k);
        Files.createDirectories(dir);
        // Written beside the file and moved over it, so a crash mid-write leaves the old file.
        Path tmp = dir.resolve(ns + ".json.tmp");
        Files.writeString(tmp, Json.PRETTY.toJson(o), StandardCharsets.UTF_8);
        Files.move(tmp, file(ns), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @Override
    public String describe() {
        return "JSON files in " + dir;
    }

    private Path file(String ns) {
        return dir.resolve(ns + ".json");
    }

    /** The namespace's object, empty when its file does not exist. */
    private JsonObject read(String ns) throws IOException {
        Path f = file(ns);
        if (!Files.exists(f)) return new JsonObject();
        return JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
    }
}

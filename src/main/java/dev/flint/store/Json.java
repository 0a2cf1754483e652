package dev.flint.store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import dev.flint.vm.FlintError;
import dev.flint.vm.Values;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * JSON text of Flint values and back: numbers, text, bools, none, lists and maps. Whole numbers
 * are written without a decimal point, so 3.0 is {@code 3}.
 */
public final class Json {
    private Json() {}

    /** HTML escaping is off so text such as {@code <green>} stays readable in the files. */
    static final Gson COMPACT = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    static final Gson PRETTY = new GsonBuilder().disableHtmlEscaping().serializeNulls().setPrettyPrinting().create();

    /** A value as compact JSON text. */
    public static String encode(Object value) { return COMPACT.toJson(tree(value)); }

    /** A value as indented JSON text, for files people read. */
    public static String pretty(Object value) { return PRETTY.toJson(tree(value)); }

    /** The Flint value of a JSON text: Double, text, bool, none, a Flint list or map. */
    public static Object decode(String text) {
        try {
            return value(JsonParser.parseString(text));
        } catch (JsonParseException e) {
            throw new FlintError("invalid JSON: " + e.getMessage());
        }
    }

    private static JsonElement tree(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof String s) return new JsonPrimitive(s);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        if (v instanceof Number n) {
            double d = n.doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new FlintError("JSON cannot hold the number " + d);
            return Values.whole(d) ? new JsonPrimitive((long) d) : new JsonPrimitive(d);
        }
        if (v instanceof Collection<?> c) {
            JsonArray a = new JsonArray();
            // toArray snapshots a synchronized list under its own lock.
            for (Object o : c.toArray()) a.add(tree(o));
            return a;
        }
        if (v instanceof Map<?, ?> m) {
            JsonObject o = new JsonObject();
            synchronized (m) {
                for (var e : m.entrySet()) o.add(Values.key(e.getKey()), tree(e.getValue()));
            }
            return o;
        }
        String t = Values.typeName(v);
        throw new FlintError("JSON cannot hold " + (t == null ? "an object (" + v.getClass().getSimpleName() + ")" : "a " + t)
                + "; only numbers, text, bools, none, lists and maps");
    }

    private static Object value(JsonElement e) {
        if (e.isJsonNull()) return null;
        if (e instanceof JsonPrimitive p) {
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) return p.getAsDouble();
            return p.getAsString();
        }
        if (e instanceof JsonArray a) {
            List<Object> out = Values.list();
            for (JsonElement x : a) out.add(value(x));
            return out;
        }
        Map<String, Object> out = Values.map();
        for (var x : e.getAsJsonObject().entrySet()) out.put(x.getKey(), value(x.getValue()));
        return out;
    }
}

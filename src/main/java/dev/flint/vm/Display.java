/*
 * Turns script values into the text shown by print, interpolation and messages. Null reads as
 * none, text is returned unchanged, and numbers and durations go through Values. Lists and maps
 * are rendered element by element, recursing into nested values. Any other object is offered to
 * the registered host forms, then falls back to toString. Host forms are asked only after every
 * built-in type, so they cannot change how numbers or collections read.
 */
package dev.flint.vm;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;

/**
 * How a value reads as text: in {@code print}, in interpolated text and in messages. Host
 * objects use the short forms the platform added, else their {@code toString()}.
 */
public final class Display {
    private Display() {}

    /** Short forms added by platforms, asked in order; each returns null when it has none. */
    private static final List<Function<Object, String>> FORMS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Adds a short form for host objects; it returns null for objects it does not know. */
    public static void add(Function<Object, String> form) { FORMS.add(form); }

    /** The text of a value: none, true/false, 4 or 2.5, text as it is, [a, b], {k: v}. */
    public static String str(Object v) {
        if (v == null) return "none";
        if (v instanceof String s) return s;
        // Checked before Number, so these types keep their own toString.
        if (v instanceof Boolean || v instanceof FnValue || v instanceof Native) return v.toString();
        // Every Number, integer or not, is widened to double before formatting.
        if (v instanceof Number n) return Values.fmt(n.doubleValue());
        if (v instanceof Duration d) return Values.durText(d);
        if (v instanceof List<?> l) {
            // toArray snapshots the synchronized list under its own lock.
            StringJoiner out = new StringJoiner(", ", "[", "]");
            for (Object o : l.toArray()) out.add(str(o));
            return out.toString();
        }
        if (v instanceof Map<?, ?> m) {
            StringJoiner out = new StringJoiner(", ", "{", "}");
            // Held on the map's own monitor, the one its synchronized wrapper uses for writes.
            synchronized (m) {
                // Entries appear in the map's own iteration order, with keys and values both
                // passed through str.
                for (var e : m.entrySet()) out.add(str(e.getKey()) + ": " + str(e.getValue()));
            }
            return out.toString();
        }
        // The first form that gives a non-null answer wins, so forms added earlier take
        // precedence. The copy-on-write list lets add run while another thread is iterating.
        for (Function<Object, String> form : FORMS) {
            String s = form.apply(v);
            if (s != null) return s;
        }
        return v.toString();
    }
}

/*
 * Registers the script engine's global functions and the properties and methods of the text, list,
 * map and duration types. register adds each global function to the engine's builtins map through
 * fn, then calls types to fill the engine's TypeRegistry. Each function gets an object f, used
 * here only for f.engine, and a positional argument array a. It returns a script value: numbers as
 * doubles, and null for none. Many list and map methods lock the collection itself, so that a size
 * check and the change that depends on it happen as one step for other code locking the same
 * object.
 */
package dev.flint.lib;

import dev.flint.engine.Flint;
import dev.flint.vm.FlintError;
import dev.flint.vm.Native;
import dev.flint.vm.TypeRegistry;
import dev.flint.vm.Values;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The global standard library: print, len, str, num, type and friends. */
public final class Builtins {
    private Builtins() {
    }

    /**
     * Wraps the lambda in a Native that carries its name, signature and help text, and stores it
     * under that name. Registering the same name twice keeps the later entry.
     */
    private static void fn(Flint e, String name, String sig, String doc, Native.Fn f) {
        e.builtins.put(name, new Native(name, sig, doc, f));
    }

    /**
     * Optional arguments are chosen by checking a.length, as in range, format and round. Global
     * functions go in first and the type registry is filled last.
     */
    public static void register(Flint e) {
        // Puts one space between values, converts each with Values.str and sends one line to the
        // platform's info output. It returns null, so the call gives no value.
        fn(e, "print", "(...values)", "Writes values to the server console.", (f, a) -> {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < a.length; i++) {
                if (i > 0) sb.append(' ');
                sb.append(Values.str(a[i]));
            }
            f.engine.platform.info(sb.toString());
            return null;
        });

        // Counts come back as double because script numbers are doubles here. A String's length
        // counts UTF-16 chars, and any other value, null included, throws a FlintError.
        fn(e, "len", "(value)", "Length of a text, list or map.", (f, a) -> {
            if (a[0] instanceof String s) return (double) s.length();
            if (a[0] instanceof Collection<?> c) return (double) c.size();
            if (a[0] instanceof Map<?, ?> m) return (double) m.size();
            throw new FlintError("len() needs a text, list or map");
        });

        fn(e, "str", "(value)", "Converts a value to text.", (f, a) -> Values.str(a[0]));

        // A Double passes through unchanged and booleans become 1.0 or 0.0. Text is trimmed before
        // parsing, so " 42 " gives 42.0 and "abc" gives null. Other types also give null, not an
        // error.
        fn(e, "num", "(value)", "Converts text to a number, or none if it is not a number.", (f, a) -> {
            if (a[0] instanceof Double) return a[0];
            if (a[0] instanceof Boolean b) return b ? 1.0 : 0.0;
            if (a[0] instanceof String s) {
                try {
                    return Double.parseDouble(s.trim());
                } catch (NumberFormatException ex) {
                    return null;
                }
            }
            return null;
        });

        // Text that does not parse gives null; other values go through Values.num.
        fn(e, "int", "(value)", "Drops the decimals of a number (also converts text).", (f, a) -> {
            Object v = a[0];
            if (v instanceof String s) {
                try {
                    v = Double.parseDouble(s.trim());
                } catch (NumberFormatException ex) {
                    return null;
                }
            }
            double d = Values.num(v);
            // Truncates toward zero with ceil for negatives and floor otherwise, so -2.7 gives
            // -2.0 and 2.7 gives 2.0.
            return d < 0 ? Math.ceil(d) : Math.floor(d);
        });

        // With one argument, that argument is the end and start is 0. With two or more, they set
        // start and end, and a third sets the step.
        fn(e, "range", "(start_or_end, [end], [step])", "A list of numbers: range(3) is [0, 1, 2], range(1, 4) is [1, 2, 3].", (f, a) -> {
            double start = a.length > 1 ? Values.num(a[0]) : 0.0;
            double end = a.length > 1 ? Values.num(a[1]) : Values.num(a[0]);
            double step = a.length > 2 ? Values.num(a[2]) : 1.0;
            if (step == 0) throw new FlintError("range() step cannot be 0");
            // Rejects more than about ten million items before building anything, measured as (end
            // - start) / step, so range(0, 1e8) fails.
            if (Math.abs((end - start) / step) > 10_000_000) throw new FlintError("range() is too large");
            List<Object> out = Values.list();
            // The sign of step sets the loop direction, so range(5, 0, -2) gives 5, 3, 1. A step
            // pointing away from end gives an empty list. The counter grows by repeated addition,
            // so fractional steps can drift slightly.
            for (double v = start; step > 0 ? v < end : v > end; v += step) out.add(v);
            return out;
        });

        fn(e, "type", "(value)", "Name of a value's type, such as \"number\", \"text\" or \"player\".", (f, a) -> f.engine.typeName(a[0]));

        // min and max share extreme, and the sign argument flips which comparison result counts as
        // better.
        fn(e, "min", "(...values)", "Smallest of the values (or of a list).", (f, a) -> extreme(a, -1));
        fn(e, "max", "(...values)", "Largest of the values (or of a list).", (f, a) -> extreme(a, 1));

        // Only a collection is accepted. Each item goes through Values.num, and an empty list
        // totals 0.0.
        fn(e, "sum", "(list)", "Total of a list of numbers.", (f, a) -> {
            double total = 0;
            if (a[0] instanceof Collection<?> c) {
                for (Object o : c) total += Values.num(o);
                return total;
            }
            throw new FlintError("sum() needs a list");
        });

        fn(e, "format", "(number, [decimals])", "A number with thousands separators, e.g. format(1234567.5, 2) is 1,234,567.50.", (f, a) -> {
            // The decimal count is clamped to 0..10, so 20 becomes 10 and a negative count becomes
            // 0.
            int decimals = a.length > 1 ? Math.max(0, Math.min(10, Values.integer(a[1]))) : 0;
            // Builds a pattern such as "%,.2f". Locale.ROOT keeps comma grouping and a dot decimal
            // point whatever the server locale.
            return String.format(Locale.ROOT, "%,." + decimals + "f", Values.num(a[0]));
        });

        fn(e, "abs", "(number)", "Absolute value.", (f, a) -> Math.abs(Values.num(a[0])));
        fn(e, "round", "(number, [digits])", "Rounds to the nearest whole number, or to a number of decimals.", (f, a) -> {
            double d = Values.num(a[0]);
            // Math.round rounds halves upward and returns a long, which is cast back to double.
            if (a.length < 2) return (double) Math.round(d);
            // Scales by 10^digits: round(1.25, 1) rounds 12.5 to 13 and divides by 10, giving 1.3.
            // Negative digits round to tens, hundreds and so on.
            double p = Math.pow(10, Values.integer(a[1]));
            return Math.round(d * p) / p;
        });
        fn(e, "floor", "(number)", "Rounds down.", (f, a) -> Math.floor(Values.num(a[0])));
        fn(e, "ceil", "(number)", "Rounds up.", (f, a) -> Math.ceil(Values.num(a[0])));

        types(e.types);
    }

    /**
     * A single list argument is expanded into its items, so max([3, 9, 4]) and max(3, 9, 4) both
     * give 9. No arguments or an empty list give null. Only a strictly better signed comparison
     * replaces best, so ties keep the earlier item.
     */
    private static Object extreme(Object[] a, int sign) {
        Object[] items = a.length == 1 && a[0] instanceof Collection<?> c ? c.toArray() : a;
        if (items.length == 0) return null;
        Object best = items[0];
        for (int i = 1; i < items.length; i++) {
            if (Values.compare(items[i], best) * sign > 0) best = items[i];
        }
        return best;
    }

    /**
     * Each register call gives a script type name, the Java class its values are matched against,
     * a description, and a builder. Property getters receive the value. Methods receive the value,
     * f and the arguments.
     */
    private static void types(TypeRegistry t) {
        // Text methods return new strings. index_of gives a double position or -1.0. repeat clamps
        // a negative count to 0, so "ab" repeated -1 times is empty.
        t.register("text", String.class, "A piece of text.", b -> b
                .prop("length", "number", "Number of characters.", s -> (double) s.length())
                .method("upper", "()", "Upper-case copy.", (s, f, a) -> s.toUpperCase())
                .method("lower", "()", "Lower-case copy.", (s, f, a) -> s.toLowerCase())
                .method("trim", "()", "Copy without leading and trailing spaces.", (s, f, a) -> s.trim())
                .method("contains", "(part)", "True if the text contains the part.", (s, f, a) -> s.contains(Values.str(a[0])))
                .method("starts_with", "(prefix)", "True if the text starts with the prefix.", (s, f, a) -> s.startsWith(Values.str(a[0])))
                .method("ends_with", "(suffix)", "True if the text ends with the suffix.", (s, f, a) -> s.endsWith(Values.str(a[0])))
                .method("replace", "(old, new)", "Copy with every occurrence replaced.", (s, f, a) -> s.replace(Values.str(a[0]), Values.str(a[1])))
                .method("index_of", "(part)", "Position of the part, or -1.", (s, f, a) -> (double) s.indexOf(Values.str(a[0])))
                .method("repeat", "(times)", "The text repeated.", (s, f, a) -> s.repeat(Math.max(0, Values.integer(a[0]))))
                .method("split", "([separator])", "Splits into a list (on spaces by default).", (s, f, a) -> {
                    List<Object> out = Values.list();
                    if (a.length == 0) {
                        // With no separator the text is trimmed and split on whitespace runs, and
                        // empty pieces are dropped. So "  a  b " gives ["a", "b"] and blank text
                        // gives an empty list.
                        for (String p : s.trim().split("\\s+")) if (!p.isEmpty()) out.add(p);
                    } else {
                        String sep = Values.str(a[0]);
                        // An empty separator would match at the same position forever in the scan
                        // below.
                        if (sep.isEmpty()) throw new FlintError("split() separator cannot be empty");
                        int from = 0, at;
                        // The separator is matched literally with indexOf rather than as a regular
                        // expression, and empty pieces are kept. So "a,,b" split on "," gives "a",
                        // "", "b", and a trailing separator adds a final "".
                        for (; (at = s.indexOf(sep, from)) >= 0; from = at + sep.length()) out.add(s.substring(from, at));
                        out.add(s.substring(from));
                    }
                    return out;
                })
                .method("sub", "(start, [end])", "Part of the text from start (inclusive) to end (exclusive).", (s, f, a) -> {
                    int n = s.length();
                    int from = Values.integer(a[0]), to = a.length > 1 ? Values.integer(a[1]) : n;
                    // Negative positions count from the end. Both ends are then clamped to the
                    // text, and to is raised to at least from, so the result is empty rather than
                    // an error. For "hello", sub(-3) starts at 2 and gives "llo", and sub(4, 2)
                    // gives "".
                    if (from < 0) from += n;
                    if (to < 0) to += n;
                    from = Math.max(0, Math.min(n, from));
                    to = Math.max(from, Math.min(n, to));
                    return s.substring(from, to);
                }));

        // Methods whose result depends on a size or index check lock the list around the check and
        // the change. add and clear are single calls and take no lock here.
        t.register("list", List.class, "An ordered list of values.", b -> b
                .prop("size", "number", "Number of items.", l -> (double) l.size())
                .prop("first", "any", "First item, or none.", l -> first(l, true))
                .prop("last", "any", "Last item, or none.", l -> first(l, false))
                .method("add", "(value)", "Appends a value.", (l, f, a) -> {
                    l.add(a[0]);
                    return null;
                })
                .method("insert", "(index, value)", "Inserts a value at an index.", (l, f, a) -> {
                    synchronized (l) {
                        int i = Values.integer(a[0]);
                        if (i < 0 || i > l.size()) throw new FlintError("insert index out of range");
                        l.add(i, a[1]);
                    }
                    return null;
                })
                .method("remove", "(value)", "Removes the first matching value. Returns true if found.", (l, f, a) -> {
                    synchronized (l) {
                        for (int i = 0; i < l.size(); i++) {
                            if (Values.equal(l.get(i), a[0])) {
                                l.remove(i);
                                return true;
                            }
                        }
                    }
                    return false;
                })
                .method("remove_at", "(index)", "Removes and returns the item at an index.", (l, f, a) -> {
                    synchronized (l) {
                        int i = Values.integer(a[0]);
                        // -1 means the last item. The range check runs after this adjustment, so
                        // -size is the lowest accepted index.
                        if (i < 0) i += l.size();
                        if (i < 0 || i >= l.size()) throw new FlintError("remove_at index out of range");
                        return l.remove(i);
                    }
                })
                .method("pop", "()", "Removes and returns the last item, or none.", (l, f, a) -> {
                    synchronized (l) {
                        return l.isEmpty() ? null : l.remove(l.size() - 1);
                    }
                })
                .method("contains", "(value)", "True if the list has the value.", (l, f, a) -> Values.contains(l, a[0]))
                .method("index_of", "(value)", "Index of the value, or -1.", (l, f, a) -> {
                    // Scans a toArray snapshot, so no lock is held during the comparisons.
                    Object[] items = l.toArray();
                    for (int i = 0; i < items.length; i++) if (Values.equal(items[i], a[0])) return (double) i;
                    return -1.0;
                })
                .method("clear", "()", "Removes everything.", (l, f, a) -> {
                    l.clear();
                    return null;
                })
                .method("join", "([separator])", "Joins the items into text.", (l, f, a) -> {
                    // Without an argument, items are separated by ", ".
                    String sep = a.length > 0 ? Values.str(a[0]) : ", ";
                    StringBuilder sb = new StringBuilder();
                    Object[] items = l.toArray();
                    for (int i = 0; i < items.length; i++) {
                        if (i > 0) sb.append(sep);
                        sb.append(Values.str(items[i]));
                    }
                    return sb.toString();
                })
                .method("sort", "()", "Sorts the list in place and returns it.", (l, f, a) -> {
                    synchronized (l) {
                        // Sorts a copy with Values.compare, then replaces the contents, so the
                        // same list object is sorted in place. Returning l allows chained calls.
                        List<Object> copy = new ArrayList<>(l);
                        copy.sort(Values::compare);
                        l.clear();
                        l.addAll(copy);
                    }
                    return l;
                })
                .method("reverse", "()", "Reverses the list in place and returns it.", (l, f, a) -> {
                    synchronized (l) {
                        Collections.reverse(l);
                    }
                    return l;
                })
                .method("copy", "()", "A new list with the same items.", (l, f, a) -> {
                    List<Object> out = Values.list();
                    // The new list holds the same item objects as a snapshot of this one. Nested
                    // lists or maps are shared, not copied.
                    out.addAll(Arrays.asList(l.toArray()));
                    return out;
                }));

        // Keys go through Values.key before lookup, so has, get and remove convert a non-text key
        // the same way. A null key counts as absent.
        t.register("map", Map.class, "Keys mapped to values. Keys are text.", b -> b
                .prop("size", "number", "Number of entries.", m -> (double) m.size())
                .method("keys", "()", "List of keys.", (m, f, a) -> {
                    List<Object> out = Values.list();
                    synchronized (m) {
                        out.addAll(m.keySet());
                    }
                    return out;
                })
                .method("values", "()", "List of values.", (m, f, a) -> {
                    List<Object> out = Values.list();
                    synchronized (m) {
                        out.addAll(m.values());
                    }
                    return out;
                })
                .method("has", "(key)", "True if the key exists.", (m, f, a) -> a[0] != null && m.containsKey(Values.key(a[0])))
                .method("get", "(key, [default])", "Value for the key, or the default.", (m, f, a) -> {
                    Object v = a[0] == null ? null : m.get(Values.key(a[0]));
                    // A missing key and a key stored with null both fall back to the default, or
                    // to null when no default is given.
                    return v != null ? v : (a.length > 1 ? a[1] : null);
                })
                .method("remove", "(key)", "Removes a key and returns its value.", (m, f, a) -> a[0] == null ? null : m.remove(Values.key(a[0])))
                .method("clear", "()", "Removes everything.", (m, f, a) -> {
                    m.clear();
                    return null;
                })
                .method("copy", "()", "A new map with the same entries.", (m, f, a) -> {
                    Map<String, Object> out = Values.map();
                    synchronized (m) {
                        out.putAll(m);
                    }
                    return out;
                }));

        // Values are read through toMillis, so precision below a millisecond is lost. ticks counts
        // 50 ms per tick, so 1 second is 20.0 ticks.
        t.register("duration", Duration.class, "A length of time, written like 5 seconds or 2 minutes.", b -> b
                .prop("seconds", "number", "Length in seconds.", d -> d.toMillis() / 1000.0)
                .prop("ticks", "number", "Length in game ticks.", d -> d.toMillis() / 50.0)
                .prop("millis", "number", "Length in milliseconds.", d -> (double) d.toMillis()));
    }

    /**
     * The lock keeps the emptiness check and the get on the same state. first = false picks the
     * last item instead.
     */
    private static Object first(List<?> l, boolean first) {
        synchronized (l) {
            return l.isEmpty() ? null : l.get(first ? 0 : l.size() - 1);
        }
    }
}

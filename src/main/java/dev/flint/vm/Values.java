/*
 * Defines the Flint value model and the operations on it. wrap brings host results into the model,
 * and typeName, truthy, equal and compare classify and compare values. The arithmetic, indexing
 * and iteration helpers carry out script operators and loops, raising FlintError with a readable
 * type name on bad operands. Lists and maps are Collections.synchronized wrappers, and code that
 * reads a size and then an element, or that takes a loop snapshot, locks the collection itself so
 * it sees one state. LIST_CLASS and MAP_CLASS record the wrapper classes so wrap can pass an
 * existing Flint list or map through without copying.
 */
package dev.flint.vm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Constructors, coercion, and arithmetic over the Flint runtime value
 * representation. A Flint value is either null (none), boolean, Double
 * (number), String (text), Duration, {@link List}, {@link Map}, {@link FnValue},
 * or a host object.
 *
 * Lists are synchronized and maps are synchronized and insertion-ordered.
 */
public final class Values {
    private Values() {}

    /**
     * synchronizedList chooses its wrapper class by whether the list is RandomAccess; ArrayList
     * is, and list() always wraps an ArrayList, so every Flint list has exactly this class.
     */
    private static final Class<?> LIST_CLASS = Collections.synchronizedList(new ArrayList<>()).getClass();
    /**
     * Every map from map() is a synchronizedMap over a LinkedHashMap, so they all share this one
     * wrapper class.
     */
    private static final Class<?> MAP_CLASS = Collections.synchronizedMap(new LinkedHashMap<>()).getClass();

    /** A new empty Flint list. */
    public static List<Object> list() { return Collections.synchronizedList(new ArrayList<>()); }

    /** A new Flint list holding the wrapped elements of c. */
    public static List<Object> list(Collection<?> c) {
        // Each element goes through wrap, so nested host collections become Flint lists and maps
        // as well.
        ArrayList<Object> l = new ArrayList<>(c.size());
        for (Object o : c) l.add(wrap(o));
        return Collections.synchronizedList(l);
    }

    /** A new empty, insertion-ordered Flint map. */
    public static Map<String, Object> map() { return Collections.synchronizedMap(new LinkedHashMap<>()); }

    /**
     * Normalize a host Java object into the Flint value space so the rest of
     * the interpreter can stay uniform: numbers become Double, enums become
     * lowercase text, UUIDs and characters become text, optionals unwrap,
     * collections/arrays/maps become the synchronized Flint list/map, and
     * everything else passes through untouched. Null stays null.
     */
    public static Object wrap(Object o) {
        // Values already in Flint form come back as the same object.
        if (o == null || o instanceof Double || o instanceof String || o instanceof Boolean) return o;
        // Example: Integer 5 becomes 5.0; a long beyond 2^53 can lose precision on the way to
        // double.
        if (o instanceof Number n) return n.doubleValue();
        // This uses name(), not toString(); Reflect.convert upper-cases the text again to find the
        // constant.
        if (o instanceof Enum<?> e) return e.name().toLowerCase();
        if (o instanceof java.util.UUID || o instanceof Character) return o.toString();
        // An empty Optional becomes none, and a present one is wrapped recursively, so an Optional
        // holding Integer 3 becomes 3.0.
        if (o instanceof java.util.Optional<?> opt) return wrap(opt.orElse(null));
        // A Flint list is returned as the same object, so script and host share it; any other
        // collection, sets included, is copied into a new Flint list.
        if (o instanceof Collection<?> c)
            return o.getClass() == LIST_CLASS ? o : list(c); // already a synchronized List -> keep it, no re-wrap
        if (o instanceof Map<?, ?> m) {
            if (o.getClass() == MAP_CLASS) return o; // already a synchronized Map -> keep it
            Map<String, Object> out = map();
            // Keys go through key(), so non-text keys become their text form, a null key raises
            // FlintError, and two keys with the same text form collapse into the later one.
            for (var e : m.entrySet()) out.put(key(e.getKey()), wrap(e.getValue()));
            return out;
        }
        // Primitive arrays such as int[] are not Object[], so they reach the final return
        // unchanged.
        if (o instanceof Object[] arr && !(o instanceof Iter[])) return list(java.util.Arrays.asList(arr));
        return o; // durations, FnValue, Native, host objects
    }

    /**
     * Example: none, 0.0, empty text and an empty list or map are false; any host object, function
     * or duration is true, even a zero duration.
     */
    public static boolean truthy(Object o) {
        if (o == null) return false;
        if (o instanceof Boolean b) return b;
        if (o instanceof Double d) return d != 0;
        if (o instanceof String s) return !s.isEmpty();
        if (o instanceof Collection<?> c) return !c.isEmpty();
        if (o instanceof Map<?, ?> m) return !m.isEmpty();
        return true;
    }

    /** The type NAME of a value ("number", "text", ...), or null for a host
     *  object. */
    public static String typeName(Object o) {
        // Any Number counts, not just Double, so an unwrapped host Integer is still named
        // "number".
        if (o == null) return "none";
        if (o instanceof Boolean) return "bool";
        if (o instanceof Number) return "number";
        if (o instanceof String) return "text";
        if (o instanceof List) return "list";
        if (o instanceof Map) return "map";
        if (o instanceof java.time.Duration) return "duration";
        if (o instanceof FnValue || o instanceof Native) return "function";
        return null;
    }

    /** Coerce to a Java double; fails loudly on non-numbers. */
    public static double num(Object o) {
        if (o instanceof Double d) return d;
        if (o instanceof Number n) return n.doubleValue();
        String t = typeName(o);
        throw new FlintError("expected a number but got " + (t == null ? "an object" : t));
    }

    /**
     * The cast truncates toward zero (2.7 gives 2, -2.7 gives -2); NaN becomes 0, and values
     * outside the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
     */
    public static int integer(Object o) { return (int) num(o); }

    public static String text(Object o) {
        if (o instanceof String s) return s;
        if (o == null) throw new FlintError("expected text but got none");
        // Unlike key, text() has no special message for maps or lists; any non-none value is
        // rendered through Display.
        return str(o);
    }

    /** Key for a map: text as-is, any other value as its text form; none is
     *  rejected. */
    public static String key(Object o) {
        if (o instanceof String s) return s;
        if (o == null) throw new FlintError("none cannot be used as a map key");
        return str(o);
    }

    /**
     * Format a number Python-style: whole-valued numbers print without a
     * decimal point, so 4.0 prints as "4".
     * Non-whole values fall back to Double.toString.
     */
    public static String fmt(double d) {
        // Example: 4.0 gives "4" and -0.0 gives "0", while 2.5 gives "2.5"; 1e15 fails the size
        // limit, so it prints as "1.0E15".
        if (whole(d)) return Long.toString((long) d);
        return Double.toString(d);
    }

    /** True for a whole number small enough to be written without a decimal point. */
    public static boolean whole(double d) { return d == Math.rint(d) && Math.abs(d) < 1e15; }

    public static String durText(java.time.Duration d) {
        // pick the largest whole unit that divides evenly so the text is readable,
        // falling back to seconds
        long ms = d.toMillis();
        // The ms != 0 test keeps a zero duration out of the day, hour and minute branches, so it
        // ends up as "0 seconds".
        if (ms % 86_400_000 == 0 && ms != 0) return plural(ms / 86_400_000, "day");
        if (ms % 3_600_000 == 0 && ms != 0) return plural(ms / 3_600_000, "hour");
        if (ms % 60_000 == 0 && ms != 0) return plural(ms / 60_000, "minute");
        // Example: 7,200,000 ms gives "2 hours", while 90,000 ms isn't a whole number of minutes
        // and gives "90 seconds".
        if (ms % 1_000 == 0) return plural(ms / 1_000, "second");
        // Sub-second remainders fall back to a decimal count, so 1500 ms gives "1.5 seconds"; this
        // path always uses the plural.
        return fmt(ms / 1000.0) + " seconds";
    }

    /**
     * Only exactly 1 is singular, so 0 and -1 both take the 's'.
     */
    private static String plural(long n, String unit) { return n + " " + unit + (n == 1 ? "" : "s"); }

    /** Render a value as text; delegates to {@link Display}. */
    public static String str(Object o) { return Display.str(o); }

    /** Structural equality across the Flint value space.
     *  Numbers compare by double value; everything else falls back to
     *  {@link #equals}. */
    public static boolean equal(Object a, Object b) {
        // The identity test also covers both being null.
        if (a == b) return true;
        if (a == null || b == null) return false;
        // Example: Double 2.0 equals Integer 2; unlike Double.equals, 0.0 equals -0.0, and a NaN
        // never equals a different NaN object.
        if (a instanceof Number x && b instanceof Number y) return x.doubleValue() == y.doubleValue();
        return a.equals(b);
    }

    /** Three-way comparison of numbers, texts and durations; other comparable
     *  values only compare with values of the same runtime class. */
    public static int compare(Object a, Object b) {
        // Numbers use Double.compare, so here -0.0 sorts before 0.0 and NaN sorts after
        // everything, unlike in equal.
        if (a instanceof Number x && b instanceof Number y) return Double.compare(x.doubleValue(), y.doubleValue());
        // Text compares by UTF-16 code units, so 'Z' sorts before 'a'.
        if (a instanceof String x && b instanceof String y) return x.compareTo(y);
        if (a instanceof java.time.Duration x && b instanceof java.time.Duration y) return x.compareTo(y);
        if (a instanceof Comparable c && b != null && a.getClass() == b.getClass()) return c.compareTo(b);
        throw new FlintError("cannot compare " + describe(a) + " with " + describe(b));
    }

    /**
     * Used in error messages; a host object, which typeName leaves unnamed, reads as "an object".
     */
    static String describe(Object o) {
        String t = typeName(o);
        return t == null ? "an object" : t;
    }

    // ---- binary ops ---------------------------------------------------------

    public static Object add(Object a, Object b) {
        // Numbers only add when both are Double; otherwise text on either side renders the other
        // operand through str, even none.
        if (a instanceof Double x && b instanceof Double y) return x + y;
        if (a instanceof String || b instanceof String) return str(a) + str(b);
        if (a instanceof List<?> l1 && b instanceof List<?> l2) {
            // The result is a new list; neither operand changes.
            List<Object> r = list(l1); r.addAll(l2); return r;
        }
        if (a instanceof java.time.Duration x && b instanceof java.time.Duration y) return x.plus(y);
        throw new FlintError("cannot add " + describe(a) + " and " + describe(b));
    }
    public static Object sub(Object a, Object b) {
        // Anything other than two durations goes through num, which raises on a non-number, so a
        // number minus a duration fails.
        if (a instanceof java.time.Duration x && b instanceof java.time.Duration y) return x.minus(y);
        return num(a) - num(b);
    }
    public static Object mul(Object a, Object b) {
        // Example: 3 seconds * 1.5 is 3000 ms * 1.5 = 4500 ms. Only a duration on the left works;
        // a number times a duration falls through to num and fails.
        if (a instanceof java.time.Duration x && b instanceof Double y) return java.time.Duration.ofMillis(Math.round(x.toMillis() * y));
        // The count is truncated, so 'ab' * 2.9 gives 'abab', and a negative count gives empty
        // text.
        if (a instanceof String s && b instanceof Double n) return s.repeat(Math.max(0, n.intValue()));
        return num(a) * num(b);
    }
    public static Object div(Object a, Object b) {
        // The divisor is checked before the duration branch, so a duration divided by zero also
        // raises; the divisor must be a number, since num rejects a duration.
        double d = num(b);
        if (d == 0) throw new FlintError("division by zero");
        // The result is rounded to whole ms, so 1 second / 3 gives 333 ms.
        if (a instanceof java.time.Duration x) return java.time.Duration.ofMillis(Math.round(x.toMillis() / d));
        return num(a) / d;
    }
    public static Object mod(Object a, Object b) {
        double d = num(b);
        if (d == 0) throw new FlintError("division by zero");
        // floored (Python-style) modulo: the remainder takes the sign of the
        // divisor, so -5 % 4 is 3 rather than -1
        double r = num(a) % d;
        // Example: 5 % -4 is 1 in Java; its sign differs from -4, so -4 is added to give -3. The r
        // != 0 test keeps 8 % -4 at 0 rather than -4.
        return (r != 0 && (r < 0) != (d < 0)) ? r + d : r;
    }

    /** The {@code in} operator: substring search in text, key membership in a
     *  map, and element membership by {@link #equal} in a list; anything else
     *  fails, naming what it got. */
    public static boolean contains(Object container, Object item) {
        // The item is rendered through str, so a non-text item is searched for by its display
        // text.
        if (container instanceof String s) return s.contains(str(item));
        // Map membership uses key's text form, so a number matches the same text key; none is
        // simply never a member instead of raising.
        if (container instanceof Map<?, ?> m) return item != null && m.containsKey(key(item));
        if (container instanceof Collection<?> c) {
            // toArray takes a snapshot under the list's own lock before comparing, and equal lets
            // 2 match 2.0.
            for (Object o : c.toArray()) if (equal(o, item)) return true;
            return false;
        }
        throw new FlintError("'in' needs a list, map or text on the right, not " + describe(container));
    }

    /** A duration in milliseconds; a bare number counts as seconds, and any
     *  other value is an error naming what it got. */
    public static long millis(Object o) {
        if (o instanceof java.time.Duration d) return d.toMillis();
        // A bare number is seconds rounded to whole ms: 1.5 gives 1500, and 0.0004 gives 0.
        if (o instanceof Number n) return Math.round(n.doubleValue() * 1000);
        throw new FlintError("expected a duration such as '5 seconds' but got " + describe(o));
    }


    // ---- indexing -----------------------------------------------------------

    /** List access is synchronized on the list so the size check and the read
     *  see the same state. */
    public static Object getIndex(Object o, Object idx) {
        if (o instanceof List<?> l) {
            // integer runs before the lock, so a non-number index fails without taking it; a
            // fractional index truncates, so 1.9 reads index 1.
            int i = integer(idx);
            synchronized (l) {
                int n = l.size();
                // negative indices count from the end like Python
                if (i < 0) i += n;
                // Example on a 3-element list: -1 reads index 2, while -4 becomes -1 and raises.
                if (i < 0 || i >= n)
                    throw new FlintError("list index " + fmt(num(idx)) + " is out of range (size " + n + ")");
                return l.get(i);
            }
        }
        // A missing key or a none index gives none rather than an error.
        if (o instanceof Map<?, ?> m) return idx == null ? null : m.get(key(idx));
        if (o instanceof String s) {
            // indexing yields a one-character string
            int i = integer(idx);
            // Text uses the same negative-index rule, counted in UTF-16 chars; no lock is needed
            // because strings are immutable.
            if (i < 0) i += s.length();
            if (i < 0 || i >= s.length()) throw new FlintError("text index " + fmt(num(idx)) + " is out of range");
            return String.valueOf(s.charAt(i));
        }
        if (o == null) throw new FlintError("cannot index none");
        throw new FlintError("cannot index " + describe(o));
    }

    public static void setIndex(Object o, Object idx, Object v) {
        if (o instanceof List<?> rl) {
            // the generic list is synchronized; setIndex sets or appends at the end
            @SuppressWarnings("unchecked") List<Object> l = (List<Object>) rl;
            int i = integer(idx);
            synchronized (l) {
                int n = l.size();
                // Example on a 3-element list: index 3 appends, 1 replaces, -1 replaces index 2,
                // and 4 or -4 raise.
                if (i < 0) i += n;
                // 'l[len] = v' appends at the end so a loop can build a list
                // by index
                if (i == n) l.add(v);
                else if (i >= 0 && i <= n) l.set(i, v);
                else throw new FlintError("list index " + fmt(num(idx)) + " is out of range (size " + n + ")");
            }
            return;
        }
        if (o instanceof Map<?, ?> rm) {
            @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) rm;
            // assigning none removes the key
            if (v == null) m.remove(key(idx));
            else m.put(key(idx), v);
            return;
        }
        if (o == null) throw new FlintError("cannot index none");
        throw new FlintError("cannot assign into " + describe(o));
    }

    // ---- iteration ------------------------------------------------------------
    public static final class Iter {
        /**
         * items is the loop's fixed snapshot, so later changes to the source don't show; i starts
         * at 0.
         */
        final Object[] items; int i;
        Iter(Object[] items) { this.items = items; }
    }

    /**
     * pairs selects two loop variables: a map yields [key, value] arrays, while a list, text or
     * number yields [index, value] arrays with a Double index; with pairs false, a map yields only
     * its keys.
     */
    public static Iter iter(Object o, boolean pairs) {
        // Normalize for-loops to a snapshotted Object[]. For a map we snapshot while
        // holding the same monitor the writers use, so concurrent mutation can't
        // tear the read.
        if (o instanceof Map<?, ?> m) {
            Object[] items;
            synchronized (m) {
                // Map entries are wrapped here inside the lock, and the early return keeps them
                // out of the wrapping loop below.
                items = new Object[m.size()];
                int i = 0;
                for (var e : m.entrySet())
                    items[i++] = pairs ? new Object[] {wrap(e.getKey()), wrap(e.getValue())} : wrap(e.getKey());
            }
            return new Iter(items);
        }
        Object[] items;
        // Lists and sets both take this branch; a set's order is whatever its iterator gives.
        if (o instanceof Collection<?> c) {
            // toArray() snapshots under the collection's own lock (all Flint built-in
            // lists are Collections.synchronized*), so concurrent host mutation can't
            // tear the read.
            items = c.toArray();
        } else if (o instanceof String s) {
            // each character as a one-character text
            items = new Object[s.length()];
            for (int i = 0; i < items.length; i++) items[i] = String.valueOf(s.charAt(i));
        } else if (o instanceof Double d) {
            // 'for i in n': a NUMBER iterates 0..n-1 (truncated to a whole
            // count); zero or negative counts run nothing
            items = new Object[Math.max(0, d.intValue())];
            // Example: 3.7 gives 0.0, 1.0, 2.0, and -2 gives no items.
            for (int i = 0; i < items.length; i++) items[i] = (double) i;
        } else if (o == null) throw new FlintError("cannot loop over none");
        else throw new FlintError("cannot loop over " + describe(o));
        // Elements are wrapped so a raw host value can't reach script; with two loop variables
        // each becomes an (index, value) pair.
        for (int i = 0; i < items.length; i++) items[i] = pairs ? new Object[] {(double) i, wrap(items[i])} : wrap(items[i]);
        // Example: for i, x over ['a', 'b'] yields [0.0, 'a'] and then [1.0, 'b'].
        return new Iter(items);
    }
}

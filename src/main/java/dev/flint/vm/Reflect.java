/*
 * Resolves script property reads, property writes, method calls and constructor calls against Java
 * objects and classes by name. get, set and call build candidate names with camel and cap and pass
 * each one to tryCall. tryCall looks up overloads in a per-class method table, keeps only static
 * or only instance methods, coerces the arguments through fit and convert, and runs the chosen one
 * through invoke, which passes the result through Values.wrap. MISSING comes back whenever nothing
 * matched, so a caller can try its next spelling. construct applies the same fit rule, and the
 * same preference for lossless overloads, to constructors. The METHODS cache is static, so every
 * engine in the JVM shares it.
 */
package dev.flint.vm;

import dev.flint.engine.Flint;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Runtime reflection that lets Flint scripts read properties, write properties
 * and call methods on arbitrary Java objects and classes by name. Script names
 * in snake_case are also tried in their lowerCamel form, so 'player.max_health'
 * looks for getMaxHealth, isMaxHealth, hasMaxHealth and maxHealth.
 */
public final class Reflect {
    private Reflect() {}

    /** Sentinel returned when no field/getter with that name exists. */
    public static final Object MISSING = new Object();

    // Per-class cache of the public methods keyed by name, so a method call
    // is a hash lookup instead of a getMethods() scan.
    private static final java.util.Map<Class<?>, java.util.Map<String, List<Method>>> METHODS =
        new java.util.concurrent.ConcurrentHashMap<>();

    /** Turn a snake_case script word into its lowerCamel Java name; a word
     *  with no underscore is returned untouched and leading underscores are
     *  dropped. */
    static String camel(String snake) {
        if (snake.indexOf('_') < 0) return snake;
        StringBuilder sb = new StringBuilder();
        boolean up = false;
        for (int i = 0; i < snake.length(); i++) {
            char c = snake.charAt(i);
            // An underscore only marks the next letter for upper case once some letter has been
            // written, so '_max_health' gives 'maxHealth', 'a__b' gives 'aB' and a trailing
            // underscore is simply dropped.
            if (c == '_') up = sb.length() > 0;
            else { sb.append(up ? Character.toUpperCase(c) : c); up = false; }
        }
        return sb.toString();
    }

    private static String cap(String s) {
        // Only the first character is upper-cased; the empty check keeps charAt(0) from throwing
        // on an empty name.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Public methods of a class, name -> overloads, built once and shared. */
    private static java.util.Map<String, List<Method>> table(Class<?> c) {
        // computeIfAbsent builds each class's table once; getMethods() includes inherited public
        // methods, so supertype overloads join the same name's list, and a method with no
        // public-type equivalent is left out of the table.
        return METHODS.computeIfAbsent(c, k -> {
            java.util.Map<String, List<Method>> out = new java.util.concurrent.ConcurrentHashMap<>();
            for (Method m : k.getMethods()) {
                Method usable = usable(m);
                if (usable != null) out.computeIfAbsent(m.getName(), n -> new java.util.ArrayList<>()).add(usable);
            }
            return out;
        });
    }

    /**
     * A method declared on a non-public class cannot be invoked through that
     * class; look the same signature up on a public supertype instead, or
     * return null when there is none.
     */
    private static Method usable(Method m) {
        // For example, a public method of a non-public class that implements a public interface is
        // replaced by the interface's Method, which reflection can invoke.
        if (java.lang.reflect.Modifier.isPublic(m.getDeclaringClass().getModifiers())) return m;
        return inPublicType(m.getDeclaringClass(), m);
    }

    /** Search c and its supertypes for the signature of m declared on a public type. */
    private static Method inPublicType(Class<?> c, Method m) {
        if (c == null) return null;
        if (java.lang.reflect.Modifier.isPublic(c.getModifiers())) {
            // getMethod needs the name and the exact parameter types; a miss only means this type
            // doesn't declare it, so the search continues.
            try { return c.getMethod(m.getName(), m.getParameterTypes()); }
            catch (NoSuchMethodException ignored) { }
        }
        // Interfaces are searched depth first before the superclass, and the first public
        // declaration found wins; the recursion ends when getSuperclass runs out at null.
        for (Class<?> i : c.getInterfaces()) {
            Method found = inPublicType(i, m);
            if (found != null) return found;
        }
        return inPublicType(c.getSuperclass(), m);
    }

    /**
     * Private "cannot convert" marker, kept apart from null because null is a valid converted
     * value for a reference parameter.
     */
    private static final Object NO = new Object();

    /** Coerce a Flint value to fit a Java parameter type, or NO if it can't. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Flint engine, Object v, Class<?> t) {
        // none fits any reference parameter as null but never a primitive one, because invoke
        // cannot unbox null.
        if (v == null) return t.isPrimitive() ? NO : null;
        // a Flint number is a Double; reflection methods usually want int/long/float/etc
        if (v instanceof Double d) {
            if (t == double.class || t == Double.class || t == Object.class || t == Number.class) return d;
            // Narrowing truncates toward zero, so 1.9 passed to an int parameter becomes 1;
            // tryCall's exact check stops such a lossy overload from winning when a lossless one
            // also fits.
            if (t == int.class || t == Integer.class) return d.intValue();
            if (t == long.class || t == Long.class) return d.longValue();
            if (t == float.class || t == Float.class) return d.floatValue();
            if (t == short.class || t == Short.class) return d.shortValue();
            if (t == byte.class || t == Byte.class) return d.byteValue();
            return NO;
        }
        // A boolean is never turned into a number or text; it only fits boolean, Boolean or Object
        // parameters.
        if (v instanceof Boolean) return (t == boolean.class || t == Boolean.class || t == Object.class) ? v : NO;
        if (v instanceof String s) {
            if (t == String.class || t == CharSequence.class || t == Object.class) return s;
            // enum names are lowercase in scripts
            if (t.isEnum()) {
                // For example, script text 'creative' is looked up as the constant CREATIVE; an
                // unknown name gives NO instead of throwing, so the next overload can be tried.
                try { return Enum.valueOf((Class) t, s.toUpperCase(java.util.Locale.ROOT)); }
                catch (IllegalArgumentException ignored) { return NO; }
            }
            // a Flint text that a Java API wants as an Adventure chat Component
            if (t.isAssignableFrom(net.kyori.adventure.text.Component.class) && engine != null) {
                // The isAssignableFrom test accepts a parameter typed as Component or any
                // supertype of it (Object was handled above); with a null engine this branch is
                // skipped and the text ends as NO.
                return engine.component(s);
            }
            // a one-character text fits a char / Character parameter
            if ((t == char.class || t == Character.class) && s.length() == 1) return s.charAt(0);
            return NO;
        }
        // a Flint duration fits a tick count (long/int), 50 ms per tick
        if (v instanceof java.time.Duration dur) {
            if (t == java.time.Duration.class || t == Object.class) return dur;
            // Example: 2 seconds is 2000 ms, which gives 40 ticks; the integer division drops a
            // partial tick, so 70 ms gives 1. Only primitive long and int accept a duration, not
            // the boxed types.
            if (t == long.class || t == int.class)
                return t == long.class ? Long.valueOf(dur.toMillis() / 50) : Integer.valueOf((int) (dur.toMillis() / 50));
            return NO;
        }
        // a Flint list fits a Java array parameter - convert each element to
        // the component type
        if (v instanceof java.util.Collection<?> c && t.isArray()) {
            // The array is sized from the collection up front, and a single element that fails to
            // convert rejects the whole list; elements convert recursively, so a list of lists can
            // fill a two-dimensional array.
            Object arr = java.lang.reflect.Array.newInstance(t.getComponentType(), c.size());
            int i = 0;
            for (Object o : c) {
                Object x = convert(engine, o, t.getComponentType());
                if (x == NO) return NO;
                java.lang.reflect.Array.set(arr, i++, x);
            }
            return arr;
        }
        // everything else is passed through by-class-match only
        return t.isInstance(v) ? v : NO;
    }

    /** Try to coerce args[from..] to this exact signature; null if any fails.
     *  Exact-arity only - a bare prefix of a longer overload can bind the
     *  wrong signature, so optional extras have to be an explicit overload. */
    private static Object[] fit(Flint engine, Class<?>[] types, Object[] args, int from) {
        // args holds the receiver at index 0, so from is 1, and a two-argument script call only
        // matches two-parameter signatures.
        if (types.length != args.length - from) return null;
        Object[] out = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object x = convert(engine, args[from + i], types[i]);
            // The first argument that fails stops the loop, and null tells the caller to skip this
            // overload.
            if (x == NO) return null;
            out[i] = x;
        }
        return out;
    }

    /** Invoke one matched overload and wrap its result: a failed access ->
     *  MISSING, the target's real failure -> a FlintError naming the method. */
    private static Object invoke(Method m, Object target, Object[] args) throws Exception {
        // Values.wrap turns the Java return into a Flint value, so an int result becomes a Double
        // and a void method yields none.
        try { return Values.wrap(m.invoke(target, args)); }
        catch (java.lang.reflect.InvocationTargetException e) {
            // The target's own exception is unwrapped; when it has no message, its simple class
            // name is used instead.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            if (cause instanceof FlintError fe) throw fe; // keep a script error as it is
            throw new FlintError(m.getName() + "() failed: "
                + (cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage()));
        }
        catch (IllegalAccessException e) { return MISSING; }
    }

    /**
     * Overload resolution for one name. statics picks static or instance methods only. MISSING
     * means no method of that name, kind and arity accepted the arguments, while a method that
     * runs and returns null yields none, not MISSING.
     */
    private static Object tryCall(Flint engine, Class<?> type, Object target, String name,
                                   Object[] args, int from, boolean statics) throws Exception {
        // The table is built the first time this class is used.
        var named = table(type).get(name);
        if (named == null) return MISSING;
        // An overload that keeps every number as it is wins (an int overload would cut 1.5 to
        // 1); else the first one that fits.
        Method other = null; Object[] otherArgs = null;
        for (Method m : named) {
            if (java.lang.reflect.Modifier.isStatic(m.getModifiers()) != statics) continue;
            Object[] fitted = fit(engine, m.getParameterTypes(), args, from);
            if (fitted == null) continue;
            // Example: for foo(1.5), where foo(int) is listed before foo(double), foo(int) fits
            // but would give 1, so it is only remembered and foo(double) is called.
            if (exact(args, from, fitted)) return invoke(m, target, fitted);
            if (other == null) { other = m; otherArgs = fitted; }
        }
        // With no lossless fit, the first lossy fit in table order is used.
        return other == null ? MISSING : invoke(other, target, otherArgs);
    }

    /** True when no number in args[from..] changed its value on the way into fitted. */
    private static boolean exact(Object[] args, int from, Object[] fitted) {
        // Only Double arguments that became Numbers are checked: 3.0 passed as int 3 still counts
        // as exact because 3 compares equal, and Double.compare treats NaN as equal to itself.
        for (int i = 0; i < fitted.length; i++)
            if (args[from + i] instanceof Double d && fitted[i] instanceof Number n
                    && Double.compare(n.doubleValue(), d) != 0) return false;
        return true;
    }

    /**
     * Read a property of a reflected Java object or class, trying get/is/has
     * accessors (snake-to-camel), returning MISSING when nothing fits.
     */
    public static Object get(Flint engine, Object o, String name) throws Exception {
        String c = camel(name);
        // One shared zero-length argument array, so accessors only match zero-parameter methods.
        Object[] none = new Object[0];
        // on a class reference: a zero-arg static accessor first, then a public
        // static field - exact spelling, then upper case, then the camel form
        if (o instanceof Class<?> cls) {
            // A class reference tries getX, isX and the bare camel name; the 'has' prefix is only
            // tried on instances.
            for (String n : new String[]{"get" + cap(c), "is" + cap(c), c}) {
                Object r = tryCall(engine, cls, null, n, none, 0, true);
                if (r != MISSING) return r;
            }
            // Example: 'max_size' is tried as the field max_size, then MAX_SIZE, then maxSize.
            for (String n : new String[]{name, name.toUpperCase(java.util.Locale.ROOT), c}) {
                try {
                    Field f = cls.getField(n);
                    // A non-static field with that name is skipped rather than read, since there
                    // is no instance to read it from.
                    if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                    return Values.wrap(f.get(null));
                } catch (ReflectiveOperationException ignored) { /* not this spelling */ }
            }
            return MISSING;
        }
        // An instance never exposes public fields here; only zero-argument instance methods are
        // tried.
        for (String n : new String[]{"get" + cap(c), "is" + cap(c), "has" + cap(c), c}) {
            Object r = tryCall(engine, o.getClass(), o, n, none, 0, false);
            if (r != MISSING) return r;
        }
        return MISSING;
    }

    /** Write a property through a setter; true on success. Setters are tried
     *  overload by overload, fitting the value. */
    public static boolean set(Flint engine, Object o, String name, Object v) throws Exception {
        String c = camel(name);
        Object[] args = { v };
        for (String n : new String[]{"set" + cap(c), c}) {
            Object r = tryCall(engine, o.getClass(), o, n, args, 0, false);
            // Any matched method counts as success whatever it returns, so the bare camel name
            // lets a one-argument fluent method act as a setter; exceptions from the setter still
            // propagate as FlintError.
            if (r != MISSING) return true;
        }
        return false;
    }

    /**
     * Call a method. args[0] is the receiver (a reflected object or class);
     * the remaining args are the script-side arguments. When a Java method with
     * that name and arity exists, Flint values are coerced to fit each
     * parameter (numbers, booleans, strings, enum names, and list-to-array).
     * Returns MISSING when nothing fits.
     */
    public static Object call(Flint engine, Object[] args, String name) throws Exception {
        Object recv = args[0];
        String c = camel(name);
        // a class reference runs its static methods; 'new' constructs
        if (recv instanceof Class<?> cls) {
            // 'new' is compared against the raw name, before any camel conversion.
            if (name.equals("new")) return construct(engine, cls, args);
            // A static call is only tried in the camel form, with no second try of the name as
            // written.
            return tryCall(engine, cls, null, c, args, 1, true);
        }
        // the camel form first, then the name exactly as written
        Object r = tryCall(engine, recv.getClass(), recv, c, args, 1, false);
        // The second lookup only runs when camel actually changed the name, so a name without
        // underscores is looked up once.
        if (r == MISSING && !c.equals(name))
            r = tryCall(engine, recv.getClass(), recv, name, args, 1, false);
        return r;
    }

    private static Object construct(Flint engine, Class<?> cls, Object[] args) throws Exception {
        // try each public constructor whose arity matches, coercing the script
        // arguments to the parameter types like a method call (and, like it,
        // preferring one that keeps every number as it is)
        java.lang.reflect.Constructor<?> chosen = null; Object[] chosenArgs = null;
        // getConstructors lists only public constructors, in no particular order, so among several
        // lossy fits the one kept is whichever came first.
        for (var k : cls.getConstructors()) {
            Object[] fitted = fit(engine, k.getParameterTypes(), args, 1);
            if (fitted == null) continue;
            boolean keeps = exact(args, 1, fitted);
            // The first fitting constructor is kept as a fallback; a later lossless one replaces
            // it and ends the search.
            if (keeps || chosen == null) { chosen = k; chosenArgs = fitted; }
            if (keeps) break;
        }
        // Example: 'new' with two arguments that no constructor accepts reports "... has no public
        // constructor for 2 such arguments".
        if (chosen == null)
            throw new FlintError(cls.getSimpleName() + " has no public constructor for "
                + (args.length - 1) + " such arguments");
        // Unlike invoke, the new object is returned without Values.wrap, and any exception thrown
        // inside the constructor, even a FlintError, is reported with the 'could not create'
        // prefix.
        try { return chosen.newInstance(chosenArgs); }
        catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            throw new FlintError("could not create " + cls.getSimpleName() + ": "
                + cause.getMessage());
        }
    }

    /** The public method names of a class reference, or of an object's class. */
    public static List<String> names(Object o) {
        // Names come from the cached table, so only methods callable through a public type appear,
        // each name once however many overloads it has; the returned list is a fresh copy.
        Class<?> c = o instanceof Class<?> k ? k : o.getClass();
        return new java.util.ArrayList<>(table(c).keySet());
    }
}

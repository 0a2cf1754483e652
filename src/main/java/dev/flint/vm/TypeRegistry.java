/*
 * Keeps host-type registrations as Defs and resolves a Java class into one flat set of properties
 * and methods. register only stores the builder callback. built runs that callback once per Def on
 * first use, and resolve merges the built members of every Def whose class is assignable from the
 * requested class, in registration order, then caches the result per class. register and
 * unregister bump version and clear the cache under the cache lock, and resolve only caches a
 * merge if no such change happened while it ran. describe reports every Def together with its
 * registered supertypes.
 */
package dev.flint.vm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The runtime type registry Flint builds on.
 *
 * Host types are registered over a Java class with PROPERTIES and METHODS,
 * each carrying accessors (methods also receive the calling {@link Fiber}).
 * A value's members are resolved by merging every registration whose class
 * the value's class is assignable to.
 *
 * <p>Accessors are per-type functional interfaces; {@link #register} takes a
 * typed Builder that stores them type-erased in a flat member list.
 */
public final class TypeRegistry {

    /** A property accessor for a T, lifted to Flint semantics. */
    public interface Getter<T> { Object get(T self) throws Exception; }
    /** A property mutator for a T. */
    public interface Setter<T> { void set(T self, Object value) throws Exception; }
    /** A host-implemented method: runs against self with the script-level args (host context via the fiber). */
    public interface Method<T> { Object call(T self, Fiber fb, Object[] args) throws Exception; }

    /** A registered property: name, value type, doc, accessor. */
    public record Prop(String name, String type, String doc, Getter<Object> get, Setter<Object> set) {}

    /**
     * A type resolved to its FLAT member list for one concrete class; the name
     * is the last matching registration.
     */
    public static final class Resolved {
        /**
         * Starts as the lower-cased simple class name and is replaced by each matching
         * registration's name in turn.
         */
        public String name;
        /**
         * In a LinkedHashMap an overriding put keeps the key's first position, so members stay
         * listed in the order they were first registered.
         */
        public final Map<String, Prop> props = new LinkedHashMap<>();
        public final Map<String, Native> methods = new LinkedHashMap<>();
    }

    /** A declarative snapshot of one registered type for docs.
     *  parents: the other registered types whose host class this type's host
     *  class is assignable to - empty for a root. */
    public record Described(String name, String doc, Resolved members, List<String> parents) {}

    /** Builds one type's members. */
    public final class Builder<T> {
        private final String type;
        private final Resolved into;
        Builder(String type, Resolved into) { this.type = type; this.into = into; }

        /** A read-only property. */
        public Builder<T> prop(String n, String t, String doc, Getter<T> g) { return prop(n, t, doc, g, null); }
        public Builder<T> prop(String n, String t, String doc, Getter<T> g, Setter<T> s) {
            // The casts erase T, so only the Builder's type parameter ties the accessor to its
            // receiver type; a second prop with the same name replaces the first.
            into.props.put(n, new Prop(n, t, doc, (Getter) g, (Setter) s));
            return this;
        }
        /** A method; the receiver is passed as self and the remaining arguments as args. */
        @SuppressWarnings("unchecked")
        public Builder<T> method(String n, String sig, String doc, Method<T> m) {
            // The Native receives the receiver at a[0] followed by the script arguments; the
            // lambda casts a[0] to T and copies off the rest, so m never sees the receiver in
            // args. The Native is named 'type.method', for example 'player.heal'.
            into.methods.put(n,
                new Native(type + "." + n, sig, doc, (fb, a) -> m.call((T) a[0], fb, Arrays.copyOfRange(a, 1, a.length)), 1));
            return this;
        }
    }

    /** One registered type: host class + its builder. The builder runs
     *  lazily on the first resolve. */
    private static final class Def {
        String name;
        String doc;
        Class<?> cls;
        java.util.function.Consumer<Object> build; // the builder, type-erased
        /**
         * volatile, so a Resolved published by built() is seen complete by threads that skip the
         * lock.
         */
        volatile Resolved built;
    }

    /**
     * Copy-on-write, so resolve, has and describe can iterate without locking while registrations
     * change.
     */
    private final List<Def> defs = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Keyed by concrete class; cleared on every register and unregister.
     */
    private final java.util.concurrent.ConcurrentHashMap<Class<?>, Resolved> cache = new java.util.concurrent.ConcurrentHashMap<>();
    /** Counts registrations and removals, so a resolve built from older definitions is not cached. */
    private volatile int version;

    /** Register a type over a Java class; its members resolve for any value of
     *  that class or a subclass. Later registrations override earlier ones on
     *  a name clash. The builder runs at first resolve. */
    @SuppressWarnings("unchecked")
    public <T> void register(String name, Class<T> cls, String doc, java.util.function.Consumer<Builder<T>> def) {
        Def d = new Def();
        // The double cast erases Consumer<Builder<T>> to Consumer<Object>; built() later feeds it
        // a Builder created for this same name.
        d.name = name; d.doc = doc; d.cls = cls; d.build = (java.util.function.Consumer<Object>) (java.util.function.Consumer<?>) def;
        synchronized (cache) { defs.add(d); version++; cache.clear(); } // a new registration changes every resolve
    }

    /** Returns whether a type has been registered. */
    public boolean has(String n) { for (Def d : defs) if (d.name.equals(n)) return true; return false; }

    /** Remove a registered type. */
    public void unregister(String n) { synchronized (cache) { defs.removeIf(d -> d.name.equals(n)); version++; cache.clear(); } }

    /** The built member list of a registration - built once, on first resolve. */
    private Resolved built(Def d) {
        // Double-checked locking on the Def: once built, the volatile read skips the lock, and the
        // second read inside the lock stops two threads from running the builder twice.
        Resolved r = d.built;
        if (r == null) synchronized (d) {
            r = d.built;
            if (r == null) {
                r = new Resolved();
                r.name = d.name;
                d.build.accept(new Builder<>(d.name, r)); // register the surface through the typed Builder
                // Published only after the builder has filled r, so no reader sees a half-built
                // list; if the builder throws, built stays null and the next resolve runs it
                // again.
                d.built = r;
            }
        }
        return r;
    }

    /** Resolve the members for a Java class, merged from every matching registration in registration order. */
    public Resolved resolve(Class<?> c) {
        Resolved r = cache.get(c);
        if (r != null) return r;
        // version is read before defs is scanned; if a registration changes meanwhile, the merge
        // is still returned but not cached, so a stale result never sticks.
        int seen = version;
        Resolved out = new Resolved();
        // With no matching registration, 'ArrayList' for example is named 'arraylist' and both
        // member maps stay empty.
        out.name = c.getSimpleName().toLowerCase();
        for (Def d : defs) if (d.cls.isAssignableFrom(c)) {
            Resolved b = built(d);
            out.name = d.name; // the last matching registration names the type
            // putAll lets a later registration overwrite same-named members of an earlier one, so
            // a subtype registered after its parent overrides it, while one registered before is
            // overridden by the parent.
            out.props.putAll(b.props);
            out.methods.putAll(b.methods);
        }
        synchronized (cache) { if (version == seen) cache.put(c, out); }
        return out;
    }

    /** Every registered type as built members plus the registered parents
     *  whose host class it is assignable to. */
    public List<Described> describe() {
        List<Described> out = new ArrayList<>();
        for (Def d : defs) {
            List<String> parents = new ArrayList<>();
            for (Def other : defs) // another registered type whose class THIS class is assignable to
                if (other != d && other.cls.isAssignableFrom(d.cls)) parents.add(other.name);
            // built(d) may run builders that no resolve has used yet.
            out.add(new Described(d.name, d.doc, built(d), parents));
        }
        return out;
    }
}

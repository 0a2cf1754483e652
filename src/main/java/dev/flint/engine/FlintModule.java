package dev.flint.engine;

import dev.flint.vm.Native;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A module that scripts can import: named functions and constants, each with its documentation.
 * Members are kept in definition order.
 */
public abstract class FlintModule {

    /** One thing the module exposes: a function or a constant, with the text that explains it. */
    public record Member(String name, String sig, String doc, Native fn, Object value) {}

    private final String name;
    /**
     * Members stay in definition order. Registering an existing name replaces the member but keeps
     * its original position.
     */
    private final Map<String, Member> members = new LinkedHashMap<>();

    protected FlintModule(String name) {
        this.name = name;
    }

    public final String name() {
        return name;
    }

    public final Map<String, Member> members() {
        // This returns the live map, not a copy, so changes made through it affect member lookups.
        return members;
    }

    public final Member member(String member) {
        return members.get(member);
    }

    /** Registers a function a script may call, with parameter signature and documentation. */
    protected final void fn(String fnName, String sig, String doc, Native.Fn fn) {
        // The Native is named module.function, for example "db.get". Functions have a null value,
        // while constants have neither a signature nor a function.
        members.put(fnName, new Member(fnName, sig, doc,
                new Native(name + "." + fnName, sig, doc, fn), null));
    }

    /** Registers a value a script may read. */
    protected final void constant(String constName, Object value, String doc) {
        members.put(constName, new Member(constName, null, doc, null, value));
    }

    /** Hook for releasing resources when the module is unloaded; does nothing by default. */
    public void onUnload() {}

    /** Hook for clearing transient state; does nothing by default. */
    public void reset() {}

    /** Hook for writing out batched work; does nothing by default. */
    public void flush() {}
}

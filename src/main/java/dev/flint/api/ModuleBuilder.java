/*
 * Collects an addon module's functions and constants with their signatures and docs, plus tasks to
 * run on script reload and on unload.
 */
package dev.flint.api;

import dev.flint.vm.Native;

/** Declares the members of an addon's module. */
public interface ModuleBuilder {
    ModuleBuilder fn(String name, String signature, String doc, Native.Fn fn);

    ModuleBuilder constant(String name, Object value, String doc);

    /** Runs when scripts are reloaded. */
    ModuleBuilder onReset(Runnable task);

    /** Runs when the module is unloaded. */
    ModuleBuilder onUnload(Runnable task);
}

package dev.flint.engine;

import dev.flint.vm.CompiledScript;
import dev.flint.vm.Fiber;
import dev.flint.vm.FnValue;

/**
 * A script adapted to the module contract: its top-level functions whose names
 * do not start with {@code _} become the module's exported functions.
 */
final class ScriptModule extends FlintModule {
    /** The loaded script backing this module; every exported fn calls through it. */
    volatile Script script;

    ScriptModule(String name, CompiledScript code) {
        super(name);
        for (var en : code.functions.entrySet()) {
            String fnName = en.getKey();
            // Underscore-prefixed functions are never registered, so they cannot be called through
            // the module.
            if (fnName.startsWith("_")) continue;   // private - not exported
            FnValue fn = en.getValue();
            // script must be assigned before any exported function is called, because the
            // constructor never sets it.
            fn(fnName, code.functionSigs.get(fnName),
                    "Defined in " + code.name + ".",
                    // Reads the current script on every call, so a swapped-in
                    // script is picked up by the next call.
                    (f, a) -> Fiber.call(script, fn.chunk, f, a));
        }
    }
}

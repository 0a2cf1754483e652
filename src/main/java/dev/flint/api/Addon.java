/*
 * Declares the handle one plugin uses to add modules, types, events and argument types to Flint.
 * Each adding method returns the same handle so calls can chain, except event, which returns the
 * AddonEvent the plugin fires later. unregister removes everything the handle added.
 */
package dev.flint.api;

import dev.flint.engine.ArgType;
import dev.flint.engine.FlintModule;
import dev.flint.vm.TypeRegistry;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** One plugin's registrations with Flint; {@link #unregister()} removes them all again. */
public interface Addon {
    String name();

    /** Adds a module declared with a {@link ModuleBuilder}. */
    Addon module(String name, String doc, Consumer<ModuleBuilder> definition);

    /** Adds a module built by the factory on first import. */
    Addon module(String name, String doc, Supplier<? extends FlintModule> factory);

    /** Adds a type over a Java class, with its properties and methods. */
    <T> Addon type(String name, Class<T> javaClass, String doc, Consumer<TypeRegistry.Builder<T>> definition);

    /** Adds an event scripts handle with {@code on name:}; variables are "name" or "name:type". */
    AddonEvent event(String name, String doc, boolean cancellable, String... variables);

    /** Adds a command argument type. */
    Addon argType(String name, ArgType type);

    /** Removes everything this addon registered. */
    void unregister();
}

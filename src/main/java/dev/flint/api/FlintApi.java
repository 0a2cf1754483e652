package dev.flint.api;

import dev.flint.engine.Flint;

import java.util.List;

/**
 * What other plugins reach Flint through (a Bukkit service on Paper): a handle per addon to
 * add modules, types, events and argument types.
 */
public interface FlintApi {
    /** The registration handle of the addon called {@code name}; the same name gives the same handle. */
    Addon addon(String name);

    /** Names of the addons that currently register something. */
    List<String> addons();

    /** The platform's short tag, e.g. "paper". */
    String platform();

    /** The engine itself, for what the API has no method for. */
    Flint engine();
}

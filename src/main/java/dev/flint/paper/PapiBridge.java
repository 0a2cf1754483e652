package dev.flint.paper;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * Bridges the placeholders module into PlaceholderAPI.
 */
final class PapiBridge extends PlaceholderExpansion {

    private final PaperExtras.PlaceholdersModule module;

    private PapiBridge(PaperExtras.PlaceholdersModule module) { this.module = module; }

    /** Resolves every PlaceholderAPI token in text, for a player. */
    static String parse(OfflinePlayer player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    /** Registers the expansion; returns it so it can be unregistered later. */
    static Object install(PaperExtras.PlaceholdersModule module) {
        PapiBridge bridge = new PapiBridge(module);
        bridge.register();
        return bridge;
    }

    /**
     * Accepts only an object returned by install.
     */
    static void uninstall(Object bridge) { ((PapiBridge) bridge).unregister(); }

    /**
     * Placeholders therefore take the form %flint_<params>%.
     */
    @Override public String getIdentifier() { return "flint"; }
    @Override public String getAuthor() { return "Flint"; }
    @Override public String getVersion() { return "1"; }
    /**
     * Keeps the expansion registered across PlaceholderAPI reloads.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        return module.request(player, params);
    }
}

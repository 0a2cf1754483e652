// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** A plugin's main class. The host calls {@link #init} and then {@link #setEnabled}. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    public final void init(Server server, String name, File dataFolder, Logger logger) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    /** Enables (onEnable) or disables (onDisable) the plugin. */
    public final void setEnabled(boolean enable) {
        if (enable == enabled) return;
        if (enable) {
            enabled = true;
            onEnable();
        } else {
            try {
                onDisable();
            } finally {
                enabled = false;
                // Only listeners are dropped; Bukkit's disablePlugin also cancels the plugin's
                // tasks and unregisters its services and plugin channels.
                server.getPluginManager().unregisterAll(this);
            }
        }
    }

    public void onEnable() {}
    public void onDisable() {}

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }

    public final Server getServer() { return server; }
    @Override public final String getName() { return name; }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public final Logger getLogger() { return logger; }
    public final File getDataFolder() { return dataFolder; }
}

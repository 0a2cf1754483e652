// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A command in the command map. */
public abstract class Command {
    private final String name;
    private String usageMessage;
    private List<String> aliases;
    private String permission;
    private CommandMap map;

    /** Nothing reads the description back, so the stand-in does not keep it. */
    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.usageMessage = usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return List.of(); }

    public String getName() { return name; }
    public String getUsage() { return usageMessage; }
    public List<String> getAliases() { return aliases; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }

    /** Whether the sender may run it, telling them when not. */
    public boolean testPermission(CommandSender sender) {
        // The permission is checked here as one whole node. Bukkit splits it on semicolons, passes
        // if any part is held, and also passes an empty permission.
        if (permission == null || sender.hasPermission(permission)) return true;
        sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
        return false;
    }

    public boolean register(CommandMap map) {
        if (this.map != null && this.map != map) return false;
        this.map = map;
        return true;
    }

    public boolean unregister(CommandMap map) {
        if (this.map != map) return false;
        this.map = null;
        return true;
    }
}

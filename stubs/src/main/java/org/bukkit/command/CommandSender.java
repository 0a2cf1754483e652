// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.ServerOperator;

/** Whoever runs a command: a player, the console, an entity. */
public interface CommandSender extends Audience, ServerOperator {
    String getName();
    void sendMessage(String message);
    boolean hasPermission(String permission);
}

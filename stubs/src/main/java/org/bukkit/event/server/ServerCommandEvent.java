// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.server;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class ServerCommandEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.command.CommandSender sender;
    private final String command;
    private boolean cancelled;

    public ServerCommandEvent(org.bukkit.command.CommandSender sender, String command) {
        this.sender = sender;
        this.command = command;
    }

    public org.bukkit.command.CommandSender getSender() { return sender; }
    public String getCommand() { return command; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

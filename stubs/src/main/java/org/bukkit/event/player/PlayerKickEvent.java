// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerKickEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Player player;
    private final net.kyori.adventure.text.Component reason;
    private boolean cancelled;

    public PlayerKickEvent(org.bukkit.entity.Player player, net.kyori.adventure.text.Component reason) {
        this.player = player;
        this.reason = reason;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    public net.kyori.adventure.text.Component reason() { return reason; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

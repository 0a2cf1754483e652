// Stand-in for the Paper API: only what the project calls, doing the real work.
package com.destroystokyo.paper.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerJumpEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Player player;
    private boolean cancelled;

    public PlayerJumpEvent(org.bukkit.entity.Player player) {
        this.player = player;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerToggleSneakEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Player player;
    private final boolean sneaking;
    private boolean cancelled;

    public PlayerToggleSneakEvent(org.bukkit.entity.Player player, boolean sneaking) {
        this.player = player;
        this.sneaking = sneaking;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    public boolean isSneaking() { return sneaking; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

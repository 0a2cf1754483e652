// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerMoveEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Player player;
    private final org.bukkit.Location from;
    private final org.bukkit.Location to;
    private boolean cancelled;

    public PlayerMoveEvent(org.bukkit.entity.Player player, org.bukkit.Location from, org.bukkit.Location to) {
        this.player = player;
        this.from = from;
        this.to = to;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    public org.bukkit.Location getFrom() { return from; }
    public org.bukkit.Location getTo() { return to; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

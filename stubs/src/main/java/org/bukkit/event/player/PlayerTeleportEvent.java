// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerTeleportEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Player player;
    private final org.bukkit.Location from;
    private final org.bukkit.Location to;
    private final String cause;
    private boolean cancelled;

    public PlayerTeleportEvent(org.bukkit.entity.Player player, org.bukkit.Location from, org.bukkit.Location to, String cause) {
        this.player = player;
        this.from = from;
        this.to = to;
        this.cause = cause;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    public org.bukkit.Location getFrom() { return from; }
    public org.bukkit.Location getTo() { return to; }
    /**
     * The cause is a String here, but a PlayerTeleportEvent.TeleportCause enum in Paper.
     */
    public String getCause() { return cause; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerToggleFlightEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Player player;
    private final boolean flying;
    private boolean cancelled;

    public PlayerToggleFlightEvent(org.bukkit.entity.Player player, boolean flying) {
        this.player = player;
        this.flying = flying;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    public boolean isFlying() { return flying; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

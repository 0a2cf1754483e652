// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerFishEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Player player;
    private final String state;
    private final org.bukkit.entity.Entity caught;
    private boolean cancelled;

    public PlayerFishEvent(org.bukkit.entity.Player player, String state, org.bukkit.entity.Entity caught) {
        this.player = player;
        this.state = state;
        this.caught = caught;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    public String getState() { return state; }
    public org.bukkit.entity.Entity getCaught() { return caught; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerInteractEntityEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Player player;
    private final org.bukkit.entity.Entity rightClicked;
    private boolean cancelled;

    public PlayerInteractEntityEvent(org.bukkit.entity.Player player, org.bukkit.entity.Entity rightClicked) {
        this.player = player;
        this.rightClicked = rightClicked;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    public org.bukkit.entity.Entity getRightClicked() { return rightClicked; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerBedEnterEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Player player;
    private final org.bukkit.block.Block bed;
    private boolean cancelled;

    public PlayerBedEnterEvent(org.bukkit.entity.Player player, org.bukkit.block.Block bed) {
        this.player = player;
        this.bed = bed;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    public org.bukkit.block.Block getBed() { return bed; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

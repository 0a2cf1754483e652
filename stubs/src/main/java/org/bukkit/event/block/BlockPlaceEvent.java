// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.block;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class BlockPlaceEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.block.Block block;
    private final org.bukkit.entity.Player player;
    private boolean cancelled;

    public BlockPlaceEvent(org.bukkit.block.Block block, org.bukkit.entity.Player player) {
        this.block = block;
        this.player = player;
    }

    public org.bukkit.block.Block getBlock() { return block; }
    public org.bukkit.entity.Player getPlayer() { return player; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

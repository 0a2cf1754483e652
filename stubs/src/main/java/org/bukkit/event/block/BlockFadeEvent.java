// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.block;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class BlockFadeEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.block.Block block;
    private boolean cancelled;

    public BlockFadeEvent(org.bukkit.block.Block block) {
        this.block = block;
    }

    public org.bukkit.block.Block getBlock() { return block; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

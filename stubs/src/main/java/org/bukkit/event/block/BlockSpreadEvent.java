// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.block;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class BlockSpreadEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.block.Block block;
    private final org.bukkit.block.Block source;
    private boolean cancelled;

    public BlockSpreadEvent(org.bukkit.block.Block block, org.bukkit.block.Block source) {
        this.block = block;
        this.source = source;
    }

    public org.bukkit.block.Block getBlock() { return block; }
    public org.bukkit.block.Block getSource() { return source; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

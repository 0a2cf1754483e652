// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.inventory;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class FurnaceSmeltEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.block.Block block;
    private final org.bukkit.inventory.ItemStack source;
    private final org.bukkit.inventory.ItemStack result;
    private boolean cancelled;

    public FurnaceSmeltEvent(org.bukkit.block.Block block, org.bukkit.inventory.ItemStack source, org.bukkit.inventory.ItemStack result) {
        this.block = block;
        this.source = source;
        this.result = result;
    }

    public org.bukkit.block.Block getBlock() { return block; }
    public org.bukkit.inventory.ItemStack getSource() { return source; }
    public org.bukkit.inventory.ItemStack getResult() { return result; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerBucketEmptyEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Player player;
    private final org.bukkit.block.Block block;
    private final org.bukkit.inventory.ItemStack itemStack;
    private boolean cancelled;

    public PlayerBucketEmptyEvent(org.bukkit.entity.Player player, org.bukkit.block.Block block, org.bukkit.inventory.ItemStack itemStack) {
        this.player = player;
        this.block = block;
        this.itemStack = itemStack;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    public org.bukkit.block.Block getBlock() { return block; }
    public org.bukkit.inventory.ItemStack getItemStack() { return itemStack; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerInteractEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Player player;
    private final org.bukkit.block.Block clickedBlock;
    private final org.bukkit.inventory.ItemStack item;
    private final String action;
    private boolean cancelled;

    public PlayerInteractEvent(org.bukkit.entity.Player player, org.bukkit.block.Block clickedBlock, org.bukkit.inventory.ItemStack item, String action) {
        this.player = player;
        this.clickedBlock = clickedBlock;
        this.item = item;
        this.action = action;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    public org.bukkit.block.Block getClickedBlock() { return clickedBlock; }
    public org.bukkit.inventory.ItemStack getItem() { return item; }
    public String getAction() { return action; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

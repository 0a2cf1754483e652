// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerSwapHandItemsEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Player player;
    private final org.bukkit.inventory.ItemStack offHandItem;
    private boolean cancelled;

    public PlayerSwapHandItemsEvent(org.bukkit.entity.Player player, org.bukkit.inventory.ItemStack offHandItem) {
        this.player = player;
        this.offHandItem = offHandItem;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    public org.bukkit.inventory.ItemStack getOffHandItem() { return offHandItem; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.inventory;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class InventoryOpenEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.inventory.InventoryView view;
    private final org.bukkit.entity.HumanEntity player;
    private boolean cancelled;

    public InventoryOpenEvent(org.bukkit.inventory.InventoryView view, org.bukkit.entity.HumanEntity player) {
        this.view = view;
        this.player = player;
    }

    /**
     * Returns the constructor argument, whereas Paper's event reads the player from its view.
     */
    public org.bukkit.entity.HumanEntity getPlayer() { return player; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public org.bukkit.inventory.Inventory getInventory() { return view.getTopInventory(); }
}

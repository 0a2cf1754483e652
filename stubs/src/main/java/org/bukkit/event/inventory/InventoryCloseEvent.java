// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.inventory;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class InventoryCloseEvent extends org.bukkit.event.Event {
    private final org.bukkit.inventory.InventoryView view;
    private final org.bukkit.entity.HumanEntity player;

    public InventoryCloseEvent(org.bukkit.inventory.InventoryView view, org.bukkit.entity.HumanEntity player) {
        this.view = view;
        this.player = player;
    }

    public org.bukkit.inventory.InventoryView getView() { return view; }
    public org.bukkit.entity.HumanEntity getPlayer() { return player; }
    public org.bukkit.inventory.Inventory getInventory() { return view.getTopInventory(); }
}

// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.inventory;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class InventoryClickEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.inventory.InventoryView view;
    private final org.bukkit.entity.HumanEntity whoClicked;
    private final org.bukkit.inventory.Inventory clickedInventory;
    private final int slot;
    private final org.bukkit.event.inventory.ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(org.bukkit.inventory.InventoryView view, org.bukkit.entity.HumanEntity whoClicked, org.bukkit.inventory.Inventory clickedInventory, int slot, org.bukkit.event.inventory.ClickType click) {
        this.view = view;
        this.whoClicked = whoClicked;
        this.clickedInventory = clickedInventory;
        this.slot = slot;
        this.click = click;
    }

    public org.bukkit.inventory.InventoryView getView() { return view; }
    public org.bukkit.entity.HumanEntity getWhoClicked() { return whoClicked; }
    public org.bukkit.inventory.Inventory getClickedInventory() { return clickedInventory; }
    public int getSlot() { return slot; }
    public org.bukkit.event.inventory.ClickType getClick() { return click; }
    @Override public boolean isCancelled() { return cancelled; }
    /**
     * Only a flag here; in Bukkit cancelling also sets the click's Result to DENY.
     */
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    /** The inventory on top of the view. */
    public org.bukkit.inventory.Inventory getInventory() { return view.getTopInventory(); }
    public org.bukkit.inventory.ItemStack getCurrentItem() { return clickedInventory == null ? null : clickedInventory.getItem(slot); }
}

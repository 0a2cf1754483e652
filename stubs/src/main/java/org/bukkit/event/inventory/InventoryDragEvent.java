// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.inventory;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class InventoryDragEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.inventory.InventoryView view;
    private final java.util.Set<Integer> rawSlots;
    private boolean cancelled;

    public InventoryDragEvent(org.bukkit.inventory.InventoryView view, java.util.Set<Integer> rawSlots) {
        this.view = view;
        this.rawSlots = rawSlots;
    }

    public org.bukkit.inventory.InventoryView getView() { return view; }
    public java.util.Set<Integer> getRawSlots() { return rawSlots; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

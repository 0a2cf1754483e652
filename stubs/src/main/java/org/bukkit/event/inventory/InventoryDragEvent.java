// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.inventory;

/** Never fired by the stand-in server; only its type and getters, which Flint's menus read. */
public abstract class InventoryDragEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    public abstract org.bukkit.inventory.InventoryView getView();
    public abstract java.util.Set<Integer> getRawSlots();
}

// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;

/** What a player has open: the top inventory over their own. */
public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;

    /** Nothing reads the player back, so the stand-in does not keep it. */
    public InventoryView(Inventory top, Inventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
    }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
    public Component title() { return top.title(); }
}

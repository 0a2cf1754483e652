// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** 36 storage slots (0 to 8 the hotbar), then boots, leggings, chestplate, helmet and the off hand. */
public class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory(HumanEntity owner) {
        super(owner, 41, net.kyori.adventure.text.Component.text("Inventory"));
    }

    @Override protected int storageSize() { return 36; }

    public int getHeldItemSlot() { return heldSlot; }
    /**
     * Any int is accepted here; Paper's player inventory rejects a slot outside 0 to 8 with
     * IllegalArgumentException.
     */
    public void setHeldItemSlot(int slot) { heldSlot = slot; }

    /** Never null: an empty hand holds air. */
    public ItemStack getItemInMainHand() {
        ItemStack i = getItem(heldSlot);
        return i == null ? new ItemStack(org.bukkit.Material.AIR) : i;
    }

    public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }
}

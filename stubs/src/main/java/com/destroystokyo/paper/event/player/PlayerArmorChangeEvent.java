// Stand-in for the Paper API: only what the project calls, doing the real work.
package com.destroystokyo.paper.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerArmorChangeEvent extends org.bukkit.event.Event {
    private final org.bukkit.entity.Player player;
    private final String slotType;
    private final org.bukkit.inventory.ItemStack oldItem;
    private final org.bukkit.inventory.ItemStack newItem;

    public PlayerArmorChangeEvent(org.bukkit.entity.Player player, String slotType, org.bukkit.inventory.ItemStack oldItem, org.bukkit.inventory.ItemStack newItem) {
        this.player = player;
        this.slotType = slotType;
        this.oldItem = oldItem;
        this.newItem = newItem;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    public String getSlotType() { return slotType; }
    public org.bukkit.inventory.ItemStack getOldItem() { return oldItem; }
    public org.bukkit.inventory.ItemStack getNewItem() { return newItem; }
}

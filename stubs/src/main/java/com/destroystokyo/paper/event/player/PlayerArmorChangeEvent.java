// Stand-in for the Paper API: only what the project calls, doing the real work.
package com.destroystokyo.paper.event.player;

/** Never fired by the stand-in server; only its type and getters, which Flint's event table reads. */
public abstract class PlayerArmorChangeEvent extends org.bukkit.event.Event {
    public abstract org.bukkit.entity.Player getPlayer();
    public abstract String getSlotType();
    public abstract org.bukkit.inventory.ItemStack getOldItem();
    public abstract org.bukkit.inventory.ItemStack getNewItem();
}

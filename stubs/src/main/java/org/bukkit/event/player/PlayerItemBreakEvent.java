// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerItemBreakEvent extends org.bukkit.event.Event {
    private final org.bukkit.entity.Player player;
    private final org.bukkit.inventory.ItemStack brokenItem;

    public PlayerItemBreakEvent(org.bukkit.entity.Player player, org.bukkit.inventory.ItemStack brokenItem) {
        this.player = player;
        this.brokenItem = brokenItem;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    public org.bukkit.inventory.ItemStack getBrokenItem() { return brokenItem; }
}

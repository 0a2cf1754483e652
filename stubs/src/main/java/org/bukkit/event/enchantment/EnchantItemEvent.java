// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.enchantment;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class EnchantItemEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Player enchanter;
    private final org.bukkit.inventory.ItemStack item;
    private final int expLevelCost;
    private boolean cancelled;

    public EnchantItemEvent(org.bukkit.entity.Player enchanter, org.bukkit.inventory.ItemStack item, int expLevelCost) {
        this.enchanter = enchanter;
        this.item = item;
        this.expLevelCost = expLevelCost;
    }

    public org.bukkit.entity.Player getEnchanter() { return enchanter; }
    public org.bukkit.inventory.ItemStack getItem() { return item; }
    public int getExpLevelCost() { return expLevelCost; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

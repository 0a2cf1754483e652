// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/**
 * Unlike the Bukkit interface, this one does not also extend AnimalTamer.
 */
public interface HumanEntity extends LivingEntity, InventoryHolder {
    int getFoodLevel();
    void setFoodLevel(int level);
    float getSaturation();
    void setSaturation(float saturation);
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    PlayerInventory getInventory();
    InventoryView openInventory(Inventory inventory);
    InventoryView getOpenInventory();
    void closeInventory();
    void setCooldown(Material material, int ticks);
}

// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Unlike Paper's ItemMeta, this stub declares no public clone(), so callers cannot copy meta
 * through it.
 */
public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    Component displayName();
    void displayName(Component name);
    List<Component> lore();
    void lore(List<Component> lore);
    boolean hasEnchantmentGlintOverride();
    Boolean getEnchantmentGlintOverride();
    void setEnchantmentGlintOverride(Boolean glint);
    boolean isUnbreakable();
    void setUnbreakable(boolean unbreakable);
    boolean hasCustomModelData();
    int getCustomModelData();
    void setCustomModelData(Integer data);
    void addItemFlags(ItemFlag... flags);
    PersistentDataContainer getPersistentDataContainer();
}

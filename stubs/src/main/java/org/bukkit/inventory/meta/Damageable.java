// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    int getDamage();
    void setDamage(int damage);
}

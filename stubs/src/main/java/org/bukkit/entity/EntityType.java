// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.entity;

/** Kinds of entity: whether they live, and whether a plugin may spawn them. */
public enum EntityType {
    /**
     * Only these kinds exist; valueOf on any other vanilla name throws here, unlike Bukkit.
     */
    PLAYER(true, false), ZOMBIE(true, true), SKELETON(true, true), CREEPER(true, true), SPIDER(true, true),
    PIG(true, true), COW(true, true), SHEEP(true, true), CHICKEN(true, true), VILLAGER(true, true),
    WOLF(true, true), HORSE(true, true), ARMOR_STAND(true, true), ITEM(false, false), ARROW(false, true),
    MINECART(false, true), EXPERIENCE_ORB(false, true), LIGHTNING_BOLT(false, true);

    private final boolean alive, spawnable;

    EntityType(boolean alive, boolean spawnable) {
        this.alive = alive;
        this.spawnable = spawnable;
    }

    public boolean isAlive() { return alive; }
    public boolean isSpawnable() { return spawnable; }
}

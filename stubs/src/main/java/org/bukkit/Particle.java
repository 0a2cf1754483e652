// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public enum Particle {
    FLAME(Void.class), HEART(Void.class), CLOUD(Void.class), END_ROD(Void.class), SMOKE(Void.class),
    EXPLOSION(Void.class), HAPPY_VILLAGER(Void.class), PORTAL(Void.class), NOTE(Void.class),
    ITEM(ItemStack.class), BLOCK(BlockData.class);

    private final Class<?> data;

    Particle(Class<?> data) { this.data = data; }

    /** The extra data the particle needs, or Void. */
    public Class<?> getDataType() { return data; }
}

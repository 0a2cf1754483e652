// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/** One position of a world; its type lives in the world. */
public final class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.getBlockData(x, y, z).getMaterial(); }
    public void setType(Material type) { world.setBlockData(x, y, z, new BlockData(type, "")); }
    public BlockData getBlockData() { return world.getBlockData(x, y, z); }
    public void setBlockData(BlockData data) { world.setBlockData(x, y, z, data); }
    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
    /**
     * Always plains here, whatever the world or position.
     */
    public Biome getBiome() { return Biome.PLAINS; }
    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    /** Sky light: full above the highest block of the column, none below. */
    public int getLightLevel() { return y > world.getHighestBlockYAt(x, z) ? 15 : 0; }

    /** Power from a redstone block here or next to this block. */
    public int getBlockPower() {
        int[][] around = {{0, 0, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (int[] d : around) if (getRelative(d[0], d[1], d[2]).getType() == Material.REDSTONE_BLOCK) return 15;
        return 0;
    }

    /** Turns the block to air and drops it as an item. */
    public boolean breakNaturally() {
        Material type = getType();
        if (type.isAir()) return false;
        setType(Material.AIR);
        // The drop is always the block's own type, so stone drops stone and grass drops a grass
        // block, where the game's loot tables give cobblestone and dirt.
        if (type.isItem()) world.dropItemNaturally(getLocation().toCenterLocation(), new ItemStack(type));
        return true;
    }

    @Override public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }
    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
    @Override public String toString() { return "Block{" + getType() + " at " + x + "," + y + "," + z + "}"; }
}

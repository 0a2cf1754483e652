// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit;

import java.util.Locale;

/** Item and block types: flags for item, block and solid, and the stack size. */
public enum Material {
    AIR(false, true, false, 64), CAVE_AIR(false, true, false, 64), STONE(true, true, true, 64),
    DIRT(true, true, true, 64), GRASS_BLOCK(true, true, true, 64), COBBLESTONE(true, true, true, 64),
    SAND(true, true, true, 64), GRAVEL(true, true, true, 64), BEDROCK(true, true, true, 64),
    OAK_LOG(true, true, true, 64), OAK_PLANKS(true, true, true, 64), GLASS(true, true, true, 64),
    WHITE_WOOL(true, true, true, 64), TNT(true, true, true, 64), CHEST(true, true, true, 64),
    CRAFTING_TABLE(true, true, true, 64), FURNACE(true, true, true, 64), REDSTONE_BLOCK(true, true, true, 64),
    GOLD_BLOCK(true, true, true, 64), IRON_BLOCK(true, true, true, 64), DIAMOND_BLOCK(true, true, true, 64),
    LIME_CONCRETE(true, true, true, 64), RED_CONCRETE(true, true, true, 64),
    GRAY_STAINED_GLASS_PANE(true, true, true, 64), BLACK_STAINED_GLASS_PANE(true, true, true, 64),
    TORCH(true, true, false, 64), PLAYER_HEAD(true, true, false, 64), OAK_SIGN(true, true, false, 16),
    WATER(false, true, false, 64), LAVA(false, true, false, 64), FIRE(false, true, false, 64),
    DIAMOND(true, false, false, 64), EMERALD(true, false, false, 64), IRON_INGOT(true, false, false, 64),
    GOLD_INGOT(true, false, false, 64), COAL(true, false, false, 64), STICK(true, false, false, 64),
    ARROW(true, false, false, 64), PAPER(true, false, false, 64), BOOK(true, false, false, 64),
    BREAD(true, false, false, 64), APPLE(true, false, false, 64), COOKED_BEEF(true, false, false, 64),
    ENDER_PEARL(true, false, false, 16), BUCKET(true, false, false, 16), WATER_BUCKET(true, false, false, 1),
    COMPASS(true, false, false, 64), BOW(true, false, false, 1), DIAMOND_SWORD(true, false, false, 1),
    IRON_SWORD(true, false, false, 1), DIAMOND_PICKAXE(true, false, false, 1), IRON_PICKAXE(true, false, false, 1),
    DIAMOND_HELMET(true, false, false, 1);

    private final boolean item, block, solid;
    private final int maxStack;

    Material(boolean item, boolean block, boolean solid, int maxStack) {
        this.item = item;
        this.block = block;
        this.solid = solid;
        this.maxStack = maxStack;
    }

    public boolean isItem() { return item; }
    public boolean isBlock() { return block; }
    public boolean isSolid() { return solid; }
    public boolean isAir() { return this == AIR || this == CAVE_AIR; }
    public int getMaxStackSize() { return maxStack; }

    /** "diamond", "DIAMOND" or "minecraft:diamond"; null when unknown. */
    public static Material matchMaterial(String name) {
        // Only single spaces become underscores here, and all other characters stay. Bukkit turns
        // each run of whitespace into one underscore and removes characters that are not word
        // characters.
        String n = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

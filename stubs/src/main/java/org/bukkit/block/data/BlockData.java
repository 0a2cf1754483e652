// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.block.data;

import org.bukkit.Material;

/** A block's type and its state properties. */
public final class BlockData {
    private final Material material;
    private final String state;

    public BlockData(Material material, String state) {
        this.material = material;
        this.state = state;
    }

    public Material getMaterial() { return material; }

    /** Like minecraft:oak_stairs[facing=north]. */
    public String getAsString() {
        return "minecraft:" + material.name().toLowerCase(java.util.Locale.ROOT) + (state.isEmpty() ? "" : "[" + state + "]");
    }

    /** Parses a block state string; IllegalArgumentException when it is not one. */
    public static BlockData parse(String text) {
        int open = text.indexOf('[');
        String name = open < 0 ? text : text.substring(0, open);
        String state = "";
        if (open >= 0) {
            if (!text.endsWith("]")) throw new IllegalArgumentException("unclosed block state: " + text);
            state = text.substring(open + 1, text.length() - 1);
            // Any property name and value pass if they match the pattern, where the game checks
            // them against the block's own properties.
            for (String part : state.split(",", -1))
                if (!part.matches("[a-z_]+=[a-z0-9_]+")) throw new IllegalArgumentException("bad block state: " + text);
        }
        Material m = Material.matchMaterial(name);
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("unknown block: " + name);
        return new BlockData(m, state);
    }
}

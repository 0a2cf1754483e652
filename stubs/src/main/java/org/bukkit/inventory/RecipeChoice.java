// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;

/** What an ingredient slot accepts. */
public interface RecipeChoice {
    /** Any item of the given types. */
    record MaterialChoice(List<Material> choices) implements RecipeChoice {
        /**
         * Allows no choices at all; Bukkit's MaterialChoice requires at least one.
         */
        public MaterialChoice(Material... choices) { this(List.of(choices)); }
    }

    /** Only items similar to this one. */
    record ExactChoice(ItemStack item) implements RecipeChoice {}
}

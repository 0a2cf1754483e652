// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A crafting grid pattern of 1 to 3 rows of 1 to 3 letters, each letter an ingredient. */
public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];

    /**
     * The result is not checked here; Bukkit's recipe constructor rejects an air result with
     * IllegalArgumentException.
     */
    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result;
    }

    public ShapedRecipe shape(String... shape) {
        if (shape.length < 1 || shape.length > 3) throw new IllegalArgumentException("a shape has 1 to 3 rows");
        for (String row : shape)
            if (row.isEmpty() || row.length() > 3 || row.length() != shape[0].length())
                throw new IllegalArgumentException("rows must all be 1 to 3 characters long and of the same length");
        rows = shape.clone();
        return this;
    }

    public ShapedRecipe setIngredient(char letter, RecipeChoice choice) {
        if (String.join("", rows).indexOf(letter) < 0)
            throw new IllegalArgumentException("symbol '" + letter + "' does not appear in the shape");
        // nothing crafts in the stand-in, so it checks the letter but does not keep the ingredient
        return this;
    }

    @Override public NamespacedKey getKey() { return key; }
    @Override public ItemStack getResult() { return result.clone(); }
}

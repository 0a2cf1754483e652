// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class Enchantment implements Keyed {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new HashMap<>();

    public static final Enchantment SHARPNESS = new Enchantment("sharpness");
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking");
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency");
    public static final Enchantment PROTECTION = new Enchantment("protection");
    public static final Enchantment FORTUNE = new Enchantment("fortune");
    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch");
    public static final Enchantment MENDING = new Enchantment("mending");
    public static final Enchantment LOOTING = new Enchantment("looting");
    public static final Enchantment POWER = new Enchantment("power");
    public static final Enchantment INFINITY = new Enchantment("infinity");
    public static final Enchantment FIRE_ASPECT = new Enchantment("fire_aspect");
    public static final Enchantment KNOCKBACK = new Enchantment("knockback");

    private final NamespacedKey key;

    private Enchantment(String name) {
        key = NamespacedKey.minecraft(name);
        BY_KEY.put(key, this);
    }

    /**
     * Only the twelve keys declared here resolve; any other vanilla key gives null here, while
     * Paper returns that enchantment.
     */
    public static Enchantment byKey(NamespacedKey key) { return BY_KEY.get(key); }

    @Override public NamespacedKey getKey() { return key; }
    @Override public String toString() { return key.toString(); }
}

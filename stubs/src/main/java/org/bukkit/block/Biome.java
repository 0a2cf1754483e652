// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.block;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class Biome implements Keyed {
    public static final Biome PLAINS = new Biome("plains");

    private final NamespacedKey key;

    private Biome(String name) { key = NamespacedKey.minecraft(name); }

    @Override public NamespacedKey getKey() { return key; }
}

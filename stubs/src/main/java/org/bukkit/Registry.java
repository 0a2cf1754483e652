// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

/** Looks registered things up by key. */
public interface Registry<T> {
    T get(NamespacedKey key);

    Registry<PotionEffectType> POTION_EFFECT_TYPE = PotionEffectType::byKey;
    Registry<Enchantment> ENCHANTMENT = Enchantment::byKey;
}

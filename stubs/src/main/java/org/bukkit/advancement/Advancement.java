// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.advancement;

import org.bukkit.NamespacedKey;

public interface Advancement {
    NamespacedKey getKey();
}

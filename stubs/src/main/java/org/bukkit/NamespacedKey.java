// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit;

import java.util.Objects;

/** A "namespace:key" identifier. */
public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+"))
            throw new IllegalArgumentException("invalid key " + namespace + ":" + key);
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    /** Parses "ns:key" or "key" (in minecraft); null when invalid. */
    public static NamespacedKey fromString(String text) {
        // An empty text gives null here through the key check, where Bukkit's own fromString
        // throws IllegalArgumentException for empty or null input.
        int colon = text.indexOf(':');
        String ns = colon < 0 ? "minecraft" : colon == 0 ? "minecraft" : text.substring(0, colon);
        try {
            return new NamespacedKey(ns, text.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getKey() { return key; }

    @Override public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }
    @Override public int hashCode() { return Objects.hash(namespace, key); }
    @Override public String toString() { return namespace + ":" + key; }
}

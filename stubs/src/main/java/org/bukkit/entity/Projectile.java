// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.entity;

public interface Projectile extends Entity {
    /**
     * Object here; Bukkit returns ProjectileSource.
     */
    Object getShooter();
}

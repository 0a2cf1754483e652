// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.entity;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class EntityDamageByEntityEvent extends org.bukkit.event.entity.EntityDamageEvent {
    private final org.bukkit.entity.Entity damager;

    public EntityDamageByEntityEvent(org.bukkit.entity.Entity entity, String cause, double finalDamage, org.bukkit.entity.Entity damager) {
        super(entity, cause, finalDamage);
        this.damager = damager;
    }

    public org.bukkit.entity.Entity getDamager() { return damager; }
}

// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.entity;

/** Never fired by the stand-in server; only its type and getters, which Flint's event table reads. */
public abstract class EntityDamageByEntityEvent extends org.bukkit.event.entity.EntityDamageEvent {
    /** Only because EntityDamageEvent, which the stand-in server fires, has no other constructor. */
    protected EntityDamageByEntityEvent(org.bukkit.entity.Entity entity, String cause, double finalDamage) {
        super(entity, cause, finalDamage);
    }

    public abstract org.bukkit.entity.Entity getDamager();
}

// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.entity;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class EntityDeathEvent extends org.bukkit.event.Event {
    private final org.bukkit.entity.LivingEntity entity;

    public EntityDeathEvent(org.bukkit.entity.LivingEntity entity) {
        this.entity = entity;
    }

    public org.bukkit.entity.LivingEntity getEntity() { return entity; }
}

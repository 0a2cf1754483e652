// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.entity;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class EntityShootBowEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.LivingEntity entity;
    private final org.bukkit.entity.Entity projectile;
    private final float force;
    private boolean cancelled;

    public EntityShootBowEvent(org.bukkit.entity.LivingEntity entity, org.bukkit.entity.Entity projectile, float force) {
        this.entity = entity;
        this.projectile = projectile;
        this.force = force;
    }

    public org.bukkit.entity.LivingEntity getEntity() { return entity; }
    public org.bukkit.entity.Entity getProjectile() { return projectile; }
    public float getForce() { return force; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.entity;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class ProjectileHitEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Projectile entity;
    private final org.bukkit.entity.Entity hitEntity;
    private final org.bukkit.block.Block hitBlock;
    private boolean cancelled;

    public ProjectileHitEvent(org.bukkit.entity.Projectile entity, org.bukkit.entity.Entity hitEntity, org.bukkit.block.Block hitBlock) {
        this.entity = entity;
        this.hitEntity = hitEntity;
        this.hitBlock = hitBlock;
    }

    public org.bukkit.entity.Projectile getEntity() { return entity; }
    public org.bukkit.entity.Entity getHitEntity() { return hitEntity; }
    public org.bukkit.block.Block getHitBlock() { return hitBlock; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

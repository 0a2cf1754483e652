// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.entity;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class EntityPickupItemEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.LivingEntity entity;
    private final org.bukkit.entity.Item item;
    private boolean cancelled;

    public EntityPickupItemEvent(org.bukkit.entity.LivingEntity entity, org.bukkit.entity.Item item) {
        this.entity = entity;
        this.item = item;
    }

    public org.bukkit.entity.LivingEntity getEntity() { return entity; }
    public org.bukkit.entity.Item getItem() { return item; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

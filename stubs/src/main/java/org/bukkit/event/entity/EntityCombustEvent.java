// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.entity;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class EntityCombustEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Entity entity;
    private boolean cancelled;

    public EntityCombustEvent(org.bukkit.entity.Entity entity) {
        this.entity = entity;
    }

    public org.bukkit.entity.Entity getEntity() { return entity; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

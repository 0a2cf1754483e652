// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.entity;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class EntityTargetEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Entity entity;
    private final org.bukkit.entity.Entity target;
    private final String reason;
    private boolean cancelled;

    public EntityTargetEvent(org.bukkit.entity.Entity entity, org.bukkit.entity.Entity target, String reason) {
        this.entity = entity;
        this.target = target;
        this.reason = reason;
    }

    public org.bukkit.entity.Entity getEntity() { return entity; }
    public org.bukkit.entity.Entity getTarget() { return target; }
    public String getReason() { return reason; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

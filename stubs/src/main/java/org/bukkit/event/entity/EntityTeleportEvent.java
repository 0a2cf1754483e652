// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.entity;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class EntityTeleportEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Entity entity;
    private final org.bukkit.Location from;
    private final org.bukkit.Location to;
    private boolean cancelled;

    public EntityTeleportEvent(org.bukkit.entity.Entity entity, org.bukkit.Location from, org.bukkit.Location to) {
        this.entity = entity;
        this.from = from;
        this.to = to;
    }

    public org.bukkit.entity.Entity getEntity() { return entity; }
    public org.bukkit.Location getFrom() { return from; }
    public org.bukkit.Location getTo() { return to; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

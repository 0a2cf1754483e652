// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.entity;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class ItemSpawnEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Item entity;
    private final org.bukkit.Location location;
    private boolean cancelled;

    public ItemSpawnEvent(org.bukkit.entity.Item entity, org.bukkit.Location location) {
        this.entity = entity;
        this.location = location;
    }

    public org.bukkit.entity.Item getEntity() { return entity; }
    public org.bukkit.Location getLocation() { return location; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

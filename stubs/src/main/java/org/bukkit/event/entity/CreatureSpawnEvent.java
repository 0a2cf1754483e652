// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.entity;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class CreatureSpawnEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.LivingEntity entity;
    private final String spawnReason;
    private boolean cancelled;

    public CreatureSpawnEvent(org.bukkit.entity.LivingEntity entity, String spawnReason) {
        this.entity = entity;
        this.spawnReason = spawnReason;
    }

    public org.bukkit.entity.LivingEntity getEntity() { return entity; }
    /**
     * A String here; Bukkit returns a SpawnReason enum.
     */
    public String getSpawnReason() { return spawnReason; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

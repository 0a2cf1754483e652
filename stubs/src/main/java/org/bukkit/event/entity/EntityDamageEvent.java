// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.entity;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class EntityDamageEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Entity entity;
    private final String cause;
    private final double finalDamage;
    private boolean cancelled;

    public EntityDamageEvent(org.bukkit.entity.Entity entity, String cause, double finalDamage) {
        this.entity = entity;
        this.cause = cause;
        this.finalDamage = finalDamage;
    }

    public org.bukkit.entity.Entity getEntity() { return entity; }
    /**
     * String here, DamageCause enum in Bukkit.
     */
    public String getCause() { return cause; }
    /**
     * Fixed here; Bukkit computes it from modifiers.
     */
    public double getFinalDamage() { return finalDamage; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

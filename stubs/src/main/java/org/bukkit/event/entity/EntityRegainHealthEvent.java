// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.entity;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class EntityRegainHealthEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Entity entity;
    private final double amount;
    private final String regainReason;
    private boolean cancelled;

    public EntityRegainHealthEvent(org.bukkit.entity.Entity entity, double amount, String regainReason) {
        this.entity = entity;
        this.amount = amount;
        this.regainReason = regainReason;
    }

    public org.bukkit.entity.Entity getEntity() { return entity; }
    public double getAmount() { return amount; }
    public String getRegainReason() { return regainReason; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

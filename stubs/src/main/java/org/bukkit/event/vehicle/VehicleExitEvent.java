// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.vehicle;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class VehicleExitEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Entity vehicle;
    private final org.bukkit.entity.LivingEntity exited;
    private boolean cancelled;

    public VehicleExitEvent(org.bukkit.entity.Entity vehicle, org.bukkit.entity.LivingEntity exited) {
        this.vehicle = vehicle;
        this.exited = exited;
    }

    public org.bukkit.entity.Entity getVehicle() { return vehicle; }
    public org.bukkit.entity.LivingEntity getExited() { return exited; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

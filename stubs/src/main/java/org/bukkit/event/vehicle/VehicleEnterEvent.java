// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.vehicle;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class VehicleEnterEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Entity vehicle;
    private final org.bukkit.entity.Entity entered;
    private boolean cancelled;

    public VehicleEnterEvent(org.bukkit.entity.Entity vehicle, org.bukkit.entity.Entity entered) {
        this.vehicle = vehicle;
        this.entered = entered;
    }

    public org.bukkit.entity.Entity getVehicle() { return vehicle; }
    public org.bukkit.entity.Entity getEntered() { return entered; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

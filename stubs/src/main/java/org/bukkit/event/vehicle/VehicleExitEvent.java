// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.vehicle;

/** Never fired by the stand-in server; only its type and getters, which Flint's event table reads. */
public abstract class VehicleExitEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    public abstract org.bukkit.entity.Entity getVehicle();
    public abstract org.bukkit.entity.LivingEntity getExited();
}

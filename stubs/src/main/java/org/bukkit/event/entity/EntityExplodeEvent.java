// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.entity;

/** Never fired by the stand-in server; only its type and getters, which Flint's event table reads. */
public abstract class EntityExplodeEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    public abstract org.bukkit.entity.Entity getEntity();
    public abstract org.bukkit.Location getLocation();
}

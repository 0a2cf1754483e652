// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.entity;

/** Never fired by the stand-in server; only its type and getters, which Flint's event table reads. */
public abstract class EntityBreedEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    public abstract org.bukkit.entity.LivingEntity getEntity();
    public abstract org.bukkit.entity.LivingEntity getMother();
    public abstract org.bukkit.entity.LivingEntity getFather();
    public abstract org.bukkit.entity.LivingEntity getBreeder();
}

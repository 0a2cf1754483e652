// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.entity;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class EntityBreedEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.LivingEntity entity;
    private final org.bukkit.entity.LivingEntity mother;
    private final org.bukkit.entity.LivingEntity father;
    private final org.bukkit.entity.LivingEntity breeder;
    private boolean cancelled;

    public EntityBreedEvent(org.bukkit.entity.LivingEntity entity, org.bukkit.entity.LivingEntity mother, org.bukkit.entity.LivingEntity father, org.bukkit.entity.LivingEntity breeder) {
        this.entity = entity;
        this.mother = mother;
        this.father = father;
        this.breeder = breeder;
    }

    public org.bukkit.entity.LivingEntity getEntity() { return entity; }
    public org.bukkit.entity.LivingEntity getMother() { return mother; }
    public org.bukkit.entity.LivingEntity getFather() { return father; }
    public org.bukkit.entity.LivingEntity getBreeder() { return breeder; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

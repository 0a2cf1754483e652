// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.entity;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class FoodLevelChangeEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.HumanEntity entity;
    private final int foodLevel;
    private boolean cancelled;

    public FoodLevelChangeEvent(org.bukkit.entity.HumanEntity entity, int foodLevel) {
        this.entity = entity;
        this.foodLevel = foodLevel;
    }

    public org.bukkit.entity.HumanEntity getEntity() { return entity; }
    public int getFoodLevel() { return foodLevel; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

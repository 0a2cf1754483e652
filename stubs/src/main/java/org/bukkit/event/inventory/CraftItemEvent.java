// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.inventory;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class CraftItemEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.HumanEntity whoClicked;
    private final org.bukkit.inventory.Recipe recipe;
    private boolean cancelled;

    public CraftItemEvent(org.bukkit.entity.HumanEntity whoClicked, org.bukkit.inventory.Recipe recipe) {
        this.whoClicked = whoClicked;
        this.recipe = recipe;
    }

    public org.bukkit.entity.HumanEntity getWhoClicked() { return whoClicked; }
    public org.bukkit.inventory.Recipe getRecipe() { return recipe; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

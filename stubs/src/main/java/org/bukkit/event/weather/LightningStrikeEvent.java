// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.weather;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class LightningStrikeEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.World world;
    private final org.bukkit.entity.Entity lightning;
    private boolean cancelled;

    public LightningStrikeEvent(org.bukkit.World world, org.bukkit.entity.Entity lightning) {
        this.world = world;
        this.lightning = lightning;
    }

    public org.bukkit.World getWorld() { return world; }
    public org.bukkit.entity.Entity getLightning() { return lightning; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.world;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class WorldLoadEvent extends org.bukkit.event.Event {
    private final org.bukkit.World world;

    public WorldLoadEvent(org.bukkit.World world) {
        this.world = world;
    }

    public org.bukkit.World getWorld() { return world; }
}

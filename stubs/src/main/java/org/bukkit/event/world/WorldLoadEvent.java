// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.world;

/** Never fired by the stand-in server; only its type and getters, which Flint's event table reads. */
public abstract class WorldLoadEvent extends org.bukkit.event.Event {
    public abstract org.bukkit.World getWorld();
}

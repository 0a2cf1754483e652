// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerChangedWorldEvent extends org.bukkit.event.Event {
    private final org.bukkit.entity.Player player;
    private final org.bukkit.World from;

    public PlayerChangedWorldEvent(org.bukkit.entity.Player player, org.bukkit.World from) {
        this.player = player;
        this.from = from;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    public org.bukkit.World getFrom() { return from; }
}

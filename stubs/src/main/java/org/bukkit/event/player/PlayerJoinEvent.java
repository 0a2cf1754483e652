// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerJoinEvent extends org.bukkit.event.Event {
    private final org.bukkit.entity.Player player;

    public PlayerJoinEvent(org.bukkit.entity.Player player) {
        this.player = player;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
}

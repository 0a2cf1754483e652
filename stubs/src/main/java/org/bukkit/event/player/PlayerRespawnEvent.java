// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerRespawnEvent extends org.bukkit.event.Event {
    private final org.bukkit.entity.Player player;
    private final org.bukkit.Location respawnLocation;

    public PlayerRespawnEvent(org.bukkit.entity.Player player, org.bukkit.Location respawnLocation) {
        this.player = player;
        this.respawnLocation = respawnLocation;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    public org.bukkit.Location getRespawnLocation() { return respawnLocation; }
}

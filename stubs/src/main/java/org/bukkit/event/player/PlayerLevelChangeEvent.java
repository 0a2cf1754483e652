// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerLevelChangeEvent extends org.bukkit.event.Event {
    private final org.bukkit.entity.Player player;
    private final int oldLevel;
    private final int newLevel;

    public PlayerLevelChangeEvent(org.bukkit.entity.Player player, int oldLevel, int newLevel) {
        this.player = player;
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    public int getOldLevel() { return oldLevel; }
    public int getNewLevel() { return newLevel; }
}

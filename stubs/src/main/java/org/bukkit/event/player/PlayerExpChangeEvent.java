// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerExpChangeEvent extends org.bukkit.event.Event {
    private final org.bukkit.entity.Player player;
    private final int amount;

    public PlayerExpChangeEvent(org.bukkit.entity.Player player, int amount) {
        this.player = player;
        this.amount = amount;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    public int getAmount() { return amount; }
}

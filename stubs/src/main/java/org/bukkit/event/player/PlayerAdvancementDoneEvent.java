// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerAdvancementDoneEvent extends org.bukkit.event.Event {
    private final org.bukkit.entity.Player player;
    private final org.bukkit.advancement.Advancement advancement;

    public PlayerAdvancementDoneEvent(org.bukkit.entity.Player player, org.bukkit.advancement.Advancement advancement) {
        this.player = player;
        this.advancement = advancement;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    public org.bukkit.advancement.Advancement getAdvancement() { return advancement; }
}

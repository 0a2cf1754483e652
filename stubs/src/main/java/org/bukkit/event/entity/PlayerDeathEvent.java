// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.entity;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerDeathEvent extends org.bukkit.event.Event {
    /**
     * Unlike Paper, not an EntityDeathEvent, and deathMessage has no setter.
     */
    private final org.bukkit.entity.Player entity;
    private final net.kyori.adventure.text.Component deathMessage;

    public PlayerDeathEvent(org.bukkit.entity.Player entity, net.kyori.adventure.text.Component deathMessage) {
        this.entity = entity;
        this.deathMessage = deathMessage;
    }

    public org.bukkit.entity.Player getEntity() { return entity; }
    public net.kyori.adventure.text.Component deathMessage() { return deathMessage; }
}

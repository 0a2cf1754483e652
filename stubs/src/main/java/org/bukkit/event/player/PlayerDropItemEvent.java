// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerDropItemEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Player player;
    private final org.bukkit.entity.Item itemDrop;
    private boolean cancelled;

    public PlayerDropItemEvent(org.bukkit.entity.Player player, org.bukkit.entity.Item itemDrop) {
        this.player = player;
        this.itemDrop = itemDrop;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    public org.bukkit.entity.Item getItemDrop() { return itemDrop; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.block;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class SignChangeEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.block.Block block;
    private final org.bukkit.entity.Player player;
    private final java.util.List<net.kyori.adventure.text.Component> lines;
    private boolean cancelled;

    public SignChangeEvent(org.bukkit.block.Block block, org.bukkit.entity.Player player, java.util.List<net.kyori.adventure.text.Component> lines) {
        this.block = block;
        this.player = player;
        this.lines = lines;
    }

    public org.bukkit.block.Block getBlock() { return block; }
    public org.bukkit.entity.Player getPlayer() { return player; }
    public java.util.List<net.kyori.adventure.text.Component> lines() { return lines; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

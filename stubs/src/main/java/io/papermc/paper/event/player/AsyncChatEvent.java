// Stand-in for the Paper API: only what the project calls, doing the real work.
package io.papermc.paper.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class AsyncChatEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Player player;
    private final net.kyori.adventure.text.Component message;
    private boolean cancelled;

    /**
     * The message is fixed here with no setter, while in Paper listeners can replace it.
     */
    public AsyncChatEvent(org.bukkit.entity.Player player, net.kyori.adventure.text.Component message) {
        this.player = player;
        this.message = message;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    public net.kyori.adventure.text.Component message() { return message; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

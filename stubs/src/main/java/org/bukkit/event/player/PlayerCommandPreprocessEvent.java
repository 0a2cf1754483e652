// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerCommandPreprocessEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Player player;
    private final String message;
    private boolean cancelled;

    public PlayerCommandPreprocessEvent(org.bukkit.entity.Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    public String getMessage() { return message; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

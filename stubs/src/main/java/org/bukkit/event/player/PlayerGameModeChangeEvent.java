// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.player;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class PlayerGameModeChangeEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.entity.Player player;
    private final org.bukkit.GameMode newGameMode;
    private boolean cancelled;

    public PlayerGameModeChangeEvent(org.bukkit.entity.Player player, org.bukkit.GameMode newGameMode) {
        this.player = player;
        this.newGameMode = newGameMode;
    }

    public org.bukkit.entity.Player getPlayer() { return player; }
    public org.bukkit.GameMode getNewGameMode() { return newGameMode; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

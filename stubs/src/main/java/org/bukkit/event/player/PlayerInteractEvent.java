// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.player;

/** Never fired by the stand-in server; only its type and getters, which Flint's event table reads. */
public abstract class PlayerInteractEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    public abstract org.bukkit.entity.Player getPlayer();
    public abstract org.bukkit.block.Block getClickedBlock();
    public abstract org.bukkit.inventory.ItemStack getItem();
    /**
     * String here, but an org.bukkit.event.block.Action enum in Paper.
     */
    public abstract String getAction();
}

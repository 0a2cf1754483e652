// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event;

import org.bukkit.Bukkit;

public final class HandlerList {
    /**
     * Private here, unlike Bukkit, whose events construct their own.
     */
    private HandlerList() {}

    /** Drops every registration of the listener. */
    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().unregisterAll(listener);
    }
}

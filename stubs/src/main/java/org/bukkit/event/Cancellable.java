// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}

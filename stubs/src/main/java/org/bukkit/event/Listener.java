// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods receive events. */
public interface Listener {
}

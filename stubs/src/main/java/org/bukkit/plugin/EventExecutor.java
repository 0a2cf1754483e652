// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Runs one listener for one event. */
public interface EventExecutor {
    void execute(Listener listener, Event event);
}

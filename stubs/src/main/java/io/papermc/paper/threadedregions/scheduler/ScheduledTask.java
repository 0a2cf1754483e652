// Stand-in for the Paper API: only what the project calls, doing the real work.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** A task waiting for its tick, perhaps repeating. */
public class ScheduledTask {
    private final Plugin plugin;
    private final Consumer<ScheduledTask> body;
    final long period;
    long due;
    private volatile boolean cancelled;

    ScheduledTask(Plugin plugin, Consumer<ScheduledTask> body, long due, long period) {
        this.plugin = plugin;
        this.body = body;
        this.due = due;
        this.period = period;
    }

    public Plugin getOwningPlugin() { return plugin; }
    public boolean isCancelled() { return cancelled; }
    /**
     * Returns nothing here, while Paper's cancel gives a CancelledState.
     */
    public void cancel() { cancelled = true; }

    void run() { body.accept(this); }
}

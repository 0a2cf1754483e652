// Stand-in for the Paper API: only what the project calls, doing the real work.
package io.papermc.paper.threadedregions.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** The main thread's tasks: each tick runs those that are due, in the order they were scheduled. */
public class GlobalRegionScheduler {
    private final List<ScheduledTask> tasks = new ArrayList<>();
    private long tick;

    public long currentTick() { return tick; }

    private synchronized ScheduledTask add(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " is not enabled");
        ScheduledTask t = new ScheduledTask(plugin, body, tick + delay, period);
        tasks.add(t);
        return t;
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return add(plugin, task, 1, 0); }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        if (delayTicks < 1) throw new IllegalArgumentException("delay must be at least one tick");
        return add(plugin, task, delayTicks, 0);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        if (initialDelayTicks < 1 || periodTicks < 1) throw new IllegalArgumentException("delay and period must be at least one tick");
        return add(plugin, task, initialDelayTicks, periodTicks);
    }

    /** Advances one tick and runs what is due; a failing task is reported and does not stop the others. */
    public void tick() {
        List<ScheduledTask> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            for (ScheduledTask t : tasks) if (t.due <= tick) due.add(t);
        }
        for (ScheduledTask t : due) {
            if (!t.isCancelled() && t.getOwningPlugin().isEnabled()) {
                try {
                    t.run();
                } catch (RuntimeException | LinkageError e) {
                    t.getOwningPlugin().getLogger().severe("Task of " + t.getOwningPlugin().getName() + " failed: " + e);
                }
            }
            synchronized (this) {
                if (t.period > 0 && !t.isCancelled()) t.due = tick + t.period;
                else tasks.remove(t);
            }
        }
    }

    /** Drops every task of the plugin. */
    public synchronized void cancelTasks(Plugin plugin) {
        for (ScheduledTask t : tasks) if (t.getOwningPlugin() == plugin) t.cancel();
        tasks.removeIf(ScheduledTask::isCancelled);
    }
}

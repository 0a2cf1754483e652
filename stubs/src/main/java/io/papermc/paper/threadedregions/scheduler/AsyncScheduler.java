// Stand-in for the Paper API: only what the project calls, doing the real work.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Tasks on a pool of threads off the main one. */
public class AsyncScheduler {
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "async");
        t.setDaemon(true);
        return t;
    });

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        ScheduledTask t = new ScheduledTask(plugin, task, 0, 0);
        pool.execute(() -> {
            if (t.isCancelled()) return;
            try {
                t.run();
            } catch (RuntimeException | LinkageError e) {
                plugin.getLogger().severe("Async task of " + plugin.getName() + " failed: " + e);
            }
        });
        return t;
    }

    /** Waits a little for running tasks, then stops the pool. */
    public void shutdown() throws InterruptedException {
        pool.shutdown();
        pool.awaitTermination(5, TimeUnit.SECONDS);
    }
}

// Stand-in for the Paper API: only what the project calls, doing the real work.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** Tasks that follow an entity: they run only while it is valid, else their retired callback runs. */
public class EntityScheduler {
    private final GlobalRegionScheduler main;
    private final Entity entity;

    public EntityScheduler(GlobalRegionScheduler main, Entity entity) {
        this.main = main;
        this.entity = entity;
    }

    private Consumer<ScheduledTask> guard(Consumer<ScheduledTask> task, Runnable retired) {
        return t -> {
            if (entity.isValid()) task.accept(t);
            else if (retired != null) retired.run();
        };
    }

    /** Null when the entity is already gone. */
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return entity.isValid() ? main.run(plugin, guard(task, retired)) : null;
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        return entity.isValid() ? main.runDelayed(plugin, guard(task, retired), delayTicks) : null;
    }
}

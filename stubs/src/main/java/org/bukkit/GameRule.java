// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

/** A world's game rule, typed Boolean or Integer. */
public final class GameRule<T> {
    private static final Map<String, GameRule<?>> BY_NAME = new LinkedHashMap<>();

    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory", Boolean.class, false);
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle", Boolean.class, true);
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>("doWeatherCycle", Boolean.class, true);
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>("doMobSpawning", Boolean.class, true);
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mobGriefing", Boolean.class, true);
    public static final GameRule<Boolean> DO_FIRE_TICK = new GameRule<>("doFireTick", Boolean.class, true);
    public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>("randomTickSpeed", Integer.class, 3);
    public static final GameRule<Integer> SPAWN_RADIUS = new GameRule<>("spawnRadius", Integer.class, 10);

    private final Class<T> type;
    final T defaultValue;

    /**
     * The name is kept only as the key of BY_NAME, with no getName() as Bukkit has, so it can be
     * reached only through getByName.
     */
    private GameRule(String name, Class<T> type, T defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
        BY_NAME.put(name, this);
    }

    public static GameRule<?> getByName(String name) { return BY_NAME.get(name); }
    public Class<T> getType() { return type; }
}

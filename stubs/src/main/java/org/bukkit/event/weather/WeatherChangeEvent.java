// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.weather;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class WeatherChangeEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final org.bukkit.World world;
    private final boolean toWeatherState;
    private boolean cancelled;

    public WeatherChangeEvent(org.bukkit.World world, boolean toWeatherState) {
        this.world = world;
        this.toWeatherState = toWeatherState;
    }

    public org.bukkit.World getWorld() { return world; }
    public boolean toWeatherState() { return toWeatherState; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event;

/** Base of all events; its name is its class's simple name. */
public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}

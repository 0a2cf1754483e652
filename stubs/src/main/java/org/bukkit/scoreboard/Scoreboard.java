// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.scoreboard;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

/** Objectives by name; each may be shown in a display slot. */
public class Scoreboard {
    private final Map<String, Objective> objectives = new ConcurrentHashMap<>();

    public Objective getObjective(String name) { return objectives.get(name); }

    public Objective getObjective(DisplaySlot slot) {
        for (Objective o : objectives.values()) if (o.getDisplaySlot() == slot) return o;
        return null;
    }

    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("objective " + name + " already exists");
        Objective o = new Objective(this, name, criteria, displayName);
        objectives.put(name, o);
        return o;
    }

    /** Removes the entry's scores from every objective. */
    public void resetScores(String entry) {
        for (Objective o : objectives.values()) o.reset(entry);
    }

    void slotTaken(Objective by, DisplaySlot slot) {
        for (Objective o : objectives.values()) if (o != by && o.getDisplaySlot() == slot) o.setDisplaySlot(null);
    }
}

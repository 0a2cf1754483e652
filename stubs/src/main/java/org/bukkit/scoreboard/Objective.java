// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import net.kyori.adventure.text.Component;

/** A named set of scores, with a title and perhaps a display slot. */
public class Objective {
    private final Scoreboard board;
    private Component displayName;
    private DisplaySlot slot;
    private final Map<String, Score> scores = new ConcurrentHashMap<>();

    /** The scoreboard keeps the name; nothing reads the name or the criteria back from here. */
    Objective(Scoreboard board, String name, Criteria criteria, Component displayName) {
        this.board = board;
        this.displayName = displayName;
    }

    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public DisplaySlot getDisplaySlot() { return slot; }
    /** The stand-in prints no numbers, so it does not keep the format. */
    public void numberFormat(NumberFormat format) {}

    public void setDisplaySlot(DisplaySlot slot) {
        this.slot = slot;
        if (slot != null) board.slotTaken(this, slot);
    }

    public Score getScore(String entry) { return scores.computeIfAbsent(entry, e -> new Score(e)); }

    void reset(String entry) { scores.remove(entry); }

    /** The set scores, highest first. */
    public List<Score> setScores() {
        List<Score> out = new ArrayList<>();
        for (Score s : scores.values()) if (s.isScoreSet()) out.add(s);
        out.sort((a, b) -> a.getScore() != b.getScore() ? Integer.compare(b.getScore(), a.getScore())
                : a.getEntry().compareTo(b.getEntry()));
        return out;
    }
}

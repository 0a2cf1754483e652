// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

/** One entry's score in an objective, and the name shown for it. */
public class Score {
    private final String entry;
    private Integer score;
    private Component customName;

    Score(String entry) { this.entry = entry; }

    public String getEntry() { return entry; }
    public int getScore() { return score == null ? 0 : score; }
    public void setScore(int score) { this.score = score; }
    public boolean isScoreSet() { return score != null; }
    public Component customName() { return customName; }
    public void customName(Component name) { customName = name; }
}

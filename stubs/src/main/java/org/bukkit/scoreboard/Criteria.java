// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.scoreboard;

public interface Criteria {
    Criteria DUMMY = new Criteria() {};
}

// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.scoreboard;

public enum DisplaySlot { SIDEBAR, PLAYER_LIST, BELOW_NAME }

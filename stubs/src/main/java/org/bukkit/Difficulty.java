// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit;

public enum Difficulty { PEACEFUL, EASY, NORMAL, HARD }

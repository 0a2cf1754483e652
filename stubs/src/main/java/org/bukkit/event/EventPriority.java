// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }

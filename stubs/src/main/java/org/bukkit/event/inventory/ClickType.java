// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.inventory;

/**
 * Fewer values than Bukkit's.
 */
public enum ClickType { LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT, MIDDLE, DROP, NUMBER_KEY, DOUBLE_CLICK }

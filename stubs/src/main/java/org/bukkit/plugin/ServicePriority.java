// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }

// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Banned names with their reasons and expiry. */
public class BanList {
    public enum Type { NAME }

    private record Entry(String reason, Date expires) {}

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /**
     * Returns nothing and drops the source, while Bukkit's addBan returns the BanEntry.
     */
    public void addBan(String target, String reason, Date expires, String source) {
        entries.put(target.toLowerCase(Locale.ROOT), new Entry(reason, expires));
    }

    public boolean isBanned(String target) {
        Entry e = entries.get(target.toLowerCase(Locale.ROOT));
        return e != null && (e.expires() == null || e.expires().after(new Date()));
    }

    /** The reason of a standing ban, or null. */
    public String getReason(String target) {
        return isBanned(target) ? entries.get(target.toLowerCase(Locale.ROOT)).reason() : null;
    }

    public void pardon(String target) { entries.remove(target.toLowerCase(Locale.ROOT)); }
}

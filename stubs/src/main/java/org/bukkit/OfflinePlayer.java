// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit;

import java.util.Date;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;

/** A player who has a record on this server, online or not. */
public interface OfflinePlayer extends ServerOperator {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    boolean hasPlayedBefore();
    long getFirstPlayed();
    long getLastSeen();
    boolean isBanned();
    boolean isWhitelisted();
    void setWhitelisted(boolean value);
    Player getPlayer();
    void ban(String reason, Date expires, String source);
}

// Stand-in for a Paper server's record of a player, online or not.
package dev.flint.stub;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;

/** What the server keeps of a name: its offline-mode id, when it played, op and whitelist. */
public final class StubOffline implements OfflinePlayer {
    private final Server server;
    private final String name;
    private final UUID id;
    long firstPlayed, lastSeen;
    private boolean op, whitelisted;

    StubOffline(Server server, String name) {
        this.server = server;
        this.name = name;
        // Always the offline-mode id, unlike a Paper server in online mode, which uses the
        // account's own id.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return getPlayer() != null; }
    @Override public Player getPlayer() { return server.getPlayerExact(name); }
    @Override public boolean hasPlayedBefore() { return firstPlayed > 0; }
    @Override public long getFirstPlayed() { return firstPlayed; }
    @Override public long getLastSeen() { return isOnline() ? System.currentTimeMillis() : lastSeen; }
    @Override public boolean isBanned() { return server.getBanList(BanList.Type.NAME).isBanned(name); }
    @Override public boolean isWhitelisted() { return whitelisted; }
    @Override public void setWhitelisted(boolean value) { whitelisted = value; }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean value) { op = value; }

    @Override public void ban(String reason, Date expires, String source) {
        server.getBanList(BanList.Type.NAME).addBan(name, reason, expires, source);
    }
}

// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Set;

import com.destroystokyo.paper.profile.PlayerProfile;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Declares only some of the methods on Paper's Player interface, so code built against it can call
 * no others; like the real interface, it adds no behavior of its own.
 */
public interface Player extends HumanEntity, OfflinePlayer {
    Component displayName();
    void displayName(Component name);
    Component playerListName();
    void playerListName(Component name);
    int getLevel();
    void setLevel(int level);
    float getExp();
    void setExp(float exp);
    int getTotalExperience();
    void setTotalExperience(int exp);
    boolean isFlying();
    void setFlying(boolean flying);
    boolean getAllowFlight();
    void setAllowFlight(boolean allow);
    boolean isSneaking();
    int getPing();
    InetSocketAddress getAddress();
    Locale locale();
    float getWalkSpeed();
    void setWalkSpeed(float speed);
    float getFlySpeed();
    void setFlySpeed(float speed);
    String getClientBrandName();
    Location getRespawnLocation();
    void setRespawnLocation(Location location, boolean force);
    Location getCompassTarget();
    void setCompassTarget(Location location);
    void kick(Component reason);
    void playSound(Location location, String sound, float volume, float pitch);
    boolean performCommand(String command);
    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Plugin plugin, Player player);
    boolean canSee(Player player);
    Set<String> getListeningPluginChannels();
    void sendPluginMessage(Plugin source, String channel, byte[] message);
    Scoreboard getScoreboard();
    void setScoreboard(Scoreboard scoreboard);
    PlayerProfile getPlayerProfile();
}

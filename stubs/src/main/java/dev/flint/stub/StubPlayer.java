// Stand-in for a Paper server's players: what they would see is printed as "[NAME] text".
package dev.flint.stub;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.destroystokyo.paper.profile.PlayerProfile;

import dev.flint.net.Network;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/** A connected player: their record, inventory, open view and screen. */
public final class StubPlayer extends StubLiving implements Player {
    private final StubOffline record;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private InventoryView view;
    private Component displayName, listName;
    private int level, totalExp, food = 20;
    private float exp, saturation = 5, walkSpeed = 0.2f, flySpeed = 0.1f;
    private boolean flying, allowFlight;
    private GameMode mode = GameMode.SURVIVAL;
    private Location respawn, compass;
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private final List<BossBar> bars = new CopyOnWriteArrayList<>();
    private Scoreboard scoreboard;
    /** What was last printed of the sidebar, the boss bars and the open inventory. */
    private String shownSidebar = "", shownBars = "", shownView = "";

    StubPlayer(Server server, StubOffline record, Location at) {
        super(server, record.getUniqueId(), EntityType.PLAYER, at);
        this.record = record;
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
        this.compass = at.getWorld().getSpawnLocation();
    }

    void show(String text) { server.show(this, text); }

    // ---- who they are ----

    @Override public String getName() { return record.getName(); }
    @Override public boolean isOnline() { return server.getOnlinePlayers().contains(this); }
    @Override public Player getPlayer() { return isOnline() ? this : null; }
    @Override public boolean hasPlayedBefore() { return record.hasPlayedBefore(); }
    @Override public long getFirstPlayed() { return record.getFirstPlayed(); }
    @Override public long getLastSeen() { return record.getLastSeen(); }
    @Override public boolean isBanned() { return record.isBanned(); }
    @Override public boolean isWhitelisted() { return record.isWhitelisted(); }
    @Override public void setWhitelisted(boolean value) { record.setWhitelisted(value); }
    @Override public boolean isOp() { return record.isOp(); }
    @Override public void setOp(boolean value) { record.setOp(value); }
    @Override public void ban(String reason, java.util.Date expires, String source) { record.ban(reason, expires, source); }
    @Override public PlayerProfile getPlayerProfile() { return server.createProfile(getName()); }
    @Override public Component displayName() { return displayName == null ? Component.text(getName()) : displayName; }
    @Override public void displayName(Component name) { displayName = name; }
    @Override public Component playerListName() { return listName == null ? Component.text(getName()) : listName; }
    @Override public void playerListName(Component name) { listName = name; }
    /** No network connection stands behind a stand-in player. */
    @Override public InetSocketAddress getAddress() { return null; }
    /**
     * Always 0 here, while Paper reports the client's measured latency in milliseconds.
     */
    @Override public int getPing() { return 0; }
    /**
     * Fixed to Locale.US here, while Paper gives the locale that the client reports.
     */
    @Override public Locale locale() { return Locale.US; }
    @Override public String getClientBrandName() { return null; }

    // ---- what they see ----

    @Override public void sendMessage(String message) { show(message); }
    @Override public void sendMessage(Component message) { show(plain(message)); }
    @Override public void sendActionBar(Component message) { show("action bar: " + plain(message)); }

    @Override public void showTitle(Title title) {
        String sub = plain(title.subtitle());
        show("title: " + plain(title.title()) + (sub.isEmpty() ? "" : " / " + sub));
    }

    @Override public void clearTitle() { show("title cleared"); }
    @Override public void showBossBar(BossBar bar) { if (!bars.contains(bar)) bars.add(bar); }
    @Override public void hideBossBar(BossBar bar) { bars.remove(bar); }
    /**
     * Only the sound's name is printed and the location, volume and pitch are ignored, while Paper
     * plays the sound at that spot for this player.
     */
    @Override public void playSound(Location at, String sound, float volume, float pitch) { show("sound " + sound); }

    @Override public void setCooldown(Material material, int ticks) {
        // the stand-in only shows the cooldown, it does not keep it
        show("cooldown on " + material.name().toLowerCase(Locale.ROOT) + " for " + ticks + " ticks");
    }

    /** Prints what changed on the screen since the last tick: sidebar, boss bars, open inventory. */
    void render() {
        String sidebar = "";
        Objective o = scoreboard.getObjective(DisplaySlot.SIDEBAR);
        if (o != null) {
            StringBuilder sb = new StringBuilder(plain(o.displayName()));
            for (Score s : o.setScores())
                sb.append(" | ").append(s.customName() != null ? plain(s.customName()) : s.getEntry());
            sidebar = sb.toString();
        }
        if (!sidebar.equals(shownSidebar)) show(sidebar.isEmpty() ? "sidebar removed" : "sidebar: " + sidebar);
        shownSidebar = sidebar;

        List<String> parts = new ArrayList<>();
        for (BossBar b : bars) parts.add(plain(b.name()) + " (" + Math.round(b.progress() * 100) + "%)");
        String barText = String.join(", ", parts);
        if (!barText.equals(shownBars)) show(barText.isEmpty() ? "boss bars removed" : "boss bar: " + barText);
        shownBars = barText;

        String viewText = view == null ? "" : describe(view.getTopInventory());
        if (!viewText.equals(shownView) && !viewText.isEmpty()) show(viewText);
        shownView = viewText;
    }

    /** "inventory TITLE: 0-8 gray_stained_glass_pane, 13 2 diamond "Gem"" (runs of the same item joined). */
    static String describe(Inventory inv) {
        StringBuilder sb = new StringBuilder("inventory " + plain(inv.title()) + ":");
        int size = inv.getSize();
        String sep = " ";
        for (int i = 0; i < size; ) {
            ItemStack it = inv.getItem(i);
            if (it == null) { i++; continue; }
            int j = i;
            while (j + 1 < size && it.isSimilar(inv.getItem(j + 1)) && inv.getItem(j + 1).getAmount() == it.getAmount()) j++;
            sb.append(sep).append(i == j ? String.valueOf(i) : i + "-" + j).append(' ').append(item(it));
            sep = ", ";
            i = j + 1;
        }
        return sb.toString();
    }

    static String item(ItemStack it) {
        var meta = it.getItemMeta();
        return (it.getAmount() > 1 ? it.getAmount() + " " : "") + it.getType().name().toLowerCase(Locale.ROOT)
                + (meta != null && meta.hasDisplayName() ? " \"" + plain(meta.displayName()) + "\"" : "");
    }

    // ---- inventories ----

    @Override public PlayerInventory getInventory() { return inventory; }

    @Override public InventoryView getOpenInventory() {
        return view != null ? view : new InventoryView(inventory, inventory, this);
    }

    @Override public InventoryView openInventory(Inventory inv) {
        closeInventory();
        InventoryView v = new InventoryView(inv, inventory, this);
        InventoryOpenEvent event = new InventoryOpenEvent(v, this);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        view = v;
        inv.getViewers().add(this);
        return v;
    }

    @Override public void closeInventory() {
        if (view == null) return;
        InventoryView v = view;
        view = null;
        v.getTopInventory().getViewers().remove(this);
        shownView = "";
        show("closes inventory " + plain(v.title()));
        server.getPluginManager().callEvent(new InventoryCloseEvent(v, this));
    }

    // ---- state ----

    @Override public int getFoodLevel() { return food; }
    @Override public void setFoodLevel(int level) { food = level; }
    @Override public float getSaturation() { return saturation; }
    @Override public void setSaturation(float value) { saturation = value; }
    @Override public GameMode getGameMode() { return mode; }

    @Override public void setGameMode(GameMode m) {
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, m);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) mode = m;
    }

    @Override public int getLevel() { return level; }

    @Override public void setLevel(int value) {
        int old = level;
        level = value;
        if (old != value) server.getPluginManager().callEvent(new PlayerLevelChangeEvent(this, old, value));
    }

    @Override public float getExp() { return exp; }
    @Override public void setExp(float value) { exp = value; }
    @Override public int getTotalExperience() { return totalExp; }
    @Override public void setTotalExperience(int value) { totalExp = value; }
    @Override public boolean isFlying() { return flying; }

    @Override public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("the player is not allowed to fly");
        flying = value;
    }

    @Override public boolean getAllowFlight() { return allowFlight; }

    @Override public void setAllowFlight(boolean value) {
        allowFlight = value;
        if (!value) flying = false;
    }

    /** Nothing in the stand-in lets a player sneak. */
    @Override public boolean isSneaking() { return false; }
    @Override public float getWalkSpeed() { return walkSpeed; }
    @Override public void setWalkSpeed(float value) { walkSpeed = value; }
    @Override public float getFlySpeed() { return flySpeed; }
    @Override public void setFlySpeed(float value) { flySpeed = value; }
    @Override public Location getRespawnLocation() { return respawn == null ? null : respawn.clone(); }
    @Override public void setRespawnLocation(Location l, boolean force) { respawn = l == null ? null : l.clone(); }
    @Override public Location getCompassTarget() { return compass.clone(); }
    @Override public void setCompassTarget(Location l) { compass = l.clone(); }
    @Override public Scoreboard getScoreboard() { return scoreboard; }
    @Override public void setScoreboard(Scoreboard board) { scoreboard = board; }
    @Override public void hidePlayer(Plugin plugin, Player other) { hidden.add(other.getUniqueId()); }
    @Override public void showPlayer(Plugin plugin, Player other) { hidden.remove(other.getUniqueId()); }
    @Override public boolean canSee(Player other) { return !hidden.contains(other.getUniqueId()); }

    /**
     * The future is already complete when it is returned, while Paper's may complete later, once
     * the target chunk has loaded.
     */
    @Override public CompletableFuture<Boolean> teleportAsync(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), "PLUGIN");
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return CompletableFuture.completedFuture(false);
        moveTo(to);
        return CompletableFuture.completedFuture(true);
    }

    /** A player who dies drops nothing here, and respawns at once. */
    @Override void die() {
        PlayerDeathEvent event = new PlayerDeathEvent(this, Component.text(getName() + " died"));
        server.getPluginManager().callEvent(event);
        server.sendMessage(event.deathMessage());
        health = getMaxHealth();
        Location at = respawn != null ? respawn : getWorld().getSpawnLocation();
        server.getPluginManager().callEvent(new PlayerRespawnEvent(this, at));
        moveTo(at);
    }

    // ---- commands, channels, leaving ----

    @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    /**
     * Gives the channels that plugins registered for sending, while Paper gives the channels this
     * client announced it listens on.
     */
    @Override public Set<String> getListeningPluginChannels() { return server.getMessenger().getOutgoingChannels(); }

    /** Shown to the player's connection; the proxy's share of a Flint packet is printed too. */
    @Override public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // An unregistered channel throws IllegalArgumentException here and no message size is
        // checked, while Bukkit throws ChannelNotRegisteredException and rejects oversized
        // messages with MessageTooLargeException.
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel))
            throw new IllegalArgumentException(source.getName() + " did not register the outgoing channel " + channel);
        show("plugin message on " + channel);
        Network.Packet p = channel.equals(Network.CHANNEL) ? Network.decode(message) : null;
        if (p != null) server.print("proxy: " + p.source() + " -> " + p.target() + " " + p.channel() + " " + p.json());
    }

    @Override public void kick(Component reason) {
        if (!isOnline()) return;
        PlayerKickEvent event = new PlayerKickEvent(this, reason);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        show("kicked: " + plain(reason));
        quit();
    }

    /** Leaves the server: the inventory closes, the quit event fires, the player is gone. */
    void quit() {
        if (!isOnline()) return;
        closeInventory();
        server.getPluginManager().callEvent(new PlayerQuitEvent(this));
        server.removePlayer(this);
        valid = false;
        getWorld().removeEntity(this);
        record.lastSeen = System.currentTimeMillis();
        server.sendMessage(Component.text(getName() + " left the game"));
    }
}

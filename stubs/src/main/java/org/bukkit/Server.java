// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.audience.ForwardingAudience;
import net.kyori.adventure.text.Component;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * The stand-in server: its players, its one world, plugins, services, commands, recipes and
 * schedulers. Broadcasts reach every player and the console. What a player would see is printed
 * as "[NAME] text".
 */
public class Server implements ForwardingAudience {
    /** Makes entities, players' records and the console for the server. */
    public interface Parts {
        Entity spawn(Location at, EntityType type, ItemStack item);
        OfflinePlayer record(String name);
        ConsoleCommandSender console();
    }

    private final PrintStream out;
    private final Parts parts;
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Map<String, OfflinePlayer> records = new ConcurrentHashMap<>();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final PluginManager plugins = new PluginManager();
    private final ServicesManager services = new ServicesManager();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final Messenger messenger = new Messenger();
    private final CommandMap commands = new CommandMap();
    private final GlobalRegionScheduler global = new GlobalRegionScheduler();
    private final AsyncScheduler async = new AsyncScheduler();
    private final BanList bans = new BanList();
    private final Map<NamespacedKey, Recipe> recipes = new ConcurrentHashMap<>();
    private final Deque<Long> tickTimes = new ArrayDeque<>();
    private final ConsoleCommandSender console;
    private volatile boolean whitelist;

    public Server(PrintStream out, Parts parts) {
        this.out = out;
        this.parts = parts;
        this.console = parts.console();
        worlds.add(new World("world", 20240601L));
    }

    // ---- output ----

    /** A line on the server's console. */
    public void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    /** What a player sees, as "[NAME] text". */
    public void show(Player p, String text) { print("[" + p.getName() + "] " + text); }

    @Override public Iterable<? extends Audience> audiences() {
        List<Audience> all = new ArrayList<>(players);
        all.add(console);
        return all;
    }

    // ---- players ----

    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }

    public void addPlayer(Player p) { players.add(p); }

    public void removePlayer(Player p) { players.remove(p); }

    public Player getPlayerExact(String name) {
        for (Player p : players) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public Player getPlayer(UUID id) {
        for (Player p : players) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    /** The online player, else the record of the name (one is made for a name never seen). */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        return online != null ? online : records.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> parts.record(name));
    }

    /**
     * Always 20 here, whereas Paper returns the server's configured player limit.
     */
    public int getMaxPlayers() { return 20; }
    public boolean hasWhitelist() { return whitelist; }
    public void setWhitelist(boolean on) { whitelist = on; }
    /**
     * The type is ignored, so name and IP bans share one list here, where Paper keeps a separate
     * list for each type.
     */
    public BanList getBanList(BanList.Type type) { return bans; }
    public PlayerProfile createProfile(String name) { return new PlayerProfile(name); }

    // ---- world ----

    public List<World> getWorlds() { return List.copyOf(worlds); }

    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    public BlockData createBlockData(String data) { return BlockData.parse(data); }

    /** A new entity (an item entity holds the given stack), added to its world. */
    public Entity spawn(Location at, EntityType type, ItemStack item) { return parts.spawn(at, type, item); }

    // ---- plugins, services, commands ----

    public PluginManager getPluginManager() { return plugins; }
    public ServicesManager getServicesManager() { return services; }
    public ScoreboardManager getScoreboardManager() { return scoreboards; }
    public Messenger getMessenger() { return messenger; }
    public CommandMap getCommandMap() { return commands; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public GlobalRegionScheduler getGlobalRegionScheduler() { return global; }
    public AsyncScheduler getAsyncScheduler() { return async; }

    /** Runs a command line (no slash) for the sender; tells them when there is no such command. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        if (commands.dispatch(sender, line)) return true;
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0)
            throw new IllegalArgumentException("inventory size must be a multiple of 9 from 9 to 54, not " + size);
        return new Inventory(holder, size, title);
    }

    public boolean addRecipe(Recipe recipe) {
        if (!(recipe instanceof Keyed k) || recipes.containsKey(k.getKey())) return false;
        recipes.put(k.getKey(), recipe);
        return true;
    }

    public boolean removeRecipe(NamespacedKey key) { return recipes.remove(key) != null; }

    /**
     * A fixed string here, not read from a running game.
     */
    public String getMinecraftVersion() { return "1.21.4"; }

    public Component motd() { return Component.text("A Flint stand-in server"); }

    // ---- ticks ----

    /** One tick: scheduled tasks, the world's clock, then what players see. */
    public void tick() {
        long now = System.nanoTime();
        synchronized (tickTimes) {
            tickTimes.addLast(now);
            while (tickTimes.size() > 1200) tickTimes.removeFirst();
        }
        global.tick();
        for (World w : worlds) w.tick();
    }

    /** Ticks per second over the last minute (at most 20), and the same twice for 5 and 15 minutes. */
    public double[] getTPS() {
        double tps = 20;
        synchronized (tickTimes) {
            if (tickTimes.size() > 1) {
                double seconds = (tickTimes.getLast() - tickTimes.getFirst()) / 1e9;
                tps = Math.min(20, (tickTimes.size() - 1) / seconds);
            }
        }
        return new double[] { tps, tps, tps };
    }
}

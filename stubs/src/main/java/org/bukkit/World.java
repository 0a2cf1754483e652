// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A flat world: bedrock at y 0, stone up to 59, dirt to 63, grass at 64 and air above, plus every
 * block changed since. It holds its entities, time, weather and rules.
 */
public class World {
    private final String name;
    private final long seed;
    private final Map<Long, BlockData> changed = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<GameRule<?>, Object> rules = new HashMap<>();
    private long time;
    private boolean storm;
    private Location spawn;
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean pvp = true;

    public World(String name, long seed) {
        this.name = name;
        this.seed = seed;
        spawn = new Location(this, 0.5, 65, 0.5);
    }

    public String getName() { return name; }
    public long getSeed() { return seed; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = ((time % 24000) + 24000) % 24000; }
    public boolean hasStorm() { return storm; }
    public void setStorm(boolean storm) { this.storm = storm; }
    public Location getSpawnLocation() { return spawn.clone(); }
    public boolean setSpawnLocation(Location location) {
        // A location from another world is copied into this one and accepted, where Bukkit's own
        // method returns false for it.
        spawn = new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        return true;
    }
    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    public boolean getPVP() { return pvp; }
    public void setPVP(boolean pvp) { this.pvp = pvp; }

    /** One tick passes: the clock moves if the daylight cycle runs. */
    public void tick() {
        if (Boolean.TRUE.equals(getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE))) setTime(time + 1);
    }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        rules.put(rule, value);
        return true;
    }

    public <T> T getGameRuleValue(GameRule<T> rule) {
        return rule.getType().cast(rules.getOrDefault(rule, rule.defaultValue));
    }

    // ---- blocks ----

    private static long pos(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public BlockData getBlockData(int x, int y, int z) {
        BlockData d = changed.get(pos(x, y, z));
        if (d != null) return d;
        Material m = y < 0 ? Material.AIR : y == 0 ? Material.BEDROCK : y < 60 ? Material.STONE
                : y < 64 ? Material.DIRT : y == 64 ? Material.GRASS_BLOCK : Material.AIR;
        return new BlockData(m, "");
    }

    public void setBlockData(int x, int y, int z, BlockData data) { changed.put(pos(x, y, z), data); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public int getHighestBlockYAt(int x, int z) {
        int top = 64;
        for (Map.Entry<Long, BlockData> e : changed.entrySet()) {
            long p = e.getKey();
            int y = (int) (p & 0xFFF);
            if (((p >> 38) & 0x3FFFFFF) == (x & 0x3FFFFFF) && ((p >> 12) & 0x3FFFFFF) == (z & 0x3FFFFFF) && y > top
                    && e.getValue().getMaterial().isSolid()) top = y;
        }
        while (top > 0 && !getBlockData(x, top, z).getMaterial().isSolid()) top--;
        return top;
    }

    public Block getHighestBlockAt(int x, int z) { return getBlockAt(x, getHighestBlockYAt(x, z), z); }

    public Block getHighestBlockAt(Location l) { return getHighestBlockAt(l.getBlockX(), l.getBlockZ()); }

    // ---- entities ----

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    public void addEntity(Entity e) { entities.add(e); }

    public void removeEntity(Entity e) { entities.remove(e); }

    /** Entities in the box reaching dx, dy, dz from the location. */
    public Collection<Entity> getNearbyEntities(Location l, double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            Location o = e.getLocation();
            if (Math.abs(o.getX() - l.getX()) <= dx && Math.abs(o.getY() - l.getY()) <= dy
                    && Math.abs(o.getZ() - l.getZ()) <= dz) out.add(e);
        }
        return out;
    }

    public Entity spawnEntity(Location l, EntityType type) {
        return Bukkit.getServer().spawn(new Location(this, l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch()), type, null);
    }

    public Item dropItemNaturally(Location l, ItemStack item) {
        return (Item) Bukkit.getServer().spawn(new Location(this, l.getX(), l.getY(), l.getZ()), EntityType.ITEM, item);
    }

    // ---- effects players see ----

    private void show(String text) {
        for (Player p : getPlayers()) Bukkit.getServer().show(p, text);
    }

    private static String at(Location l) {
        return l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
    }

    /**
     * The offsets and speed are ignored and no particles exist; every player in this world,
     * however far away, only gets a printed line.
     */
    public void spawnParticle(Particle particle, Location l, int count, double ox, double oy, double oz, double speed) {
        show("sees " + count + " " + particle.name().toLowerCase(java.util.Locale.ROOT) + " particles at " + at(l));
    }

    /**
     * Volume and pitch are ignored, so every player in the world gets the line whatever the
     * distance, unlike the game, where range depends on volume.
     */
    public void playSound(Location l, String sound, float volume, float pitch) {
        show("hears " + sound + " at " + at(l));
    }

    public void strikeLightningEffect(Location l) { show("sees lightning at " + at(l)); }

    /** Lightning that also hurts what stands within three blocks. */
    public void strikeLightning(Location l) {
        strikeLightningEffect(l);
        for (Entity e : getNearbyEntities(l, 3, 3, 3)) if (e instanceof LivingEntity le) le.damage(5);
    }

    /** An explosion: hurts living things nearby and breaks blocks within its power if asked. */
    public boolean createExplosion(Location l, float power, boolean setFire, boolean breakBlocks) {
        show("sees an explosion at " + at(l));
        // Blocks break in a plain sphere of radius round(power), and fire only replaces the layer
        // level with the centre. Damage falls off in a straight line with distance. None of this
        // follows the game's ray-based explosion.
        int r = Math.round(power);
        if (breakBlocks)
            for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++)
                if (x * x + y * y + z * z <= r * r) {
                    Block b = getBlockAt(l.getBlockX() + x, l.getBlockY() + y, l.getBlockZ() + z);
                    if (b.getType() != Material.BEDROCK && !b.getType().isAir())
                        b.setType(setFire && y == 0 ? Material.FIRE : Material.AIR);
                }
        for (Entity e : getNearbyEntities(l, power * 2, power * 2, power * 2))
            if (e instanceof LivingEntity le) le.damage(Math.max(0, power * 2 * 2 - e.getLocation().distance(l)));
        return true;
    }
}

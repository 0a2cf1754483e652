// Stand-in for a Paper server's entities: plain state, no game simulation.
package dev.flint.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/** An entity of the stand-in world: where it is, its flags, riders and data. */
public class StubEntity implements Entity {
    final Server server;
    private final UUID id;
    private final EntityType type;
    Location location;
    boolean valid = true;
    private Component customName;
    private boolean glowing, silent, invulnerable, gravity = true, op;
    private int fireTicks;
    private final List<Entity> passengers = new CopyOnWriteArrayList<>();
    private StubEntity vehicle;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final EntityScheduler scheduler;

    StubEntity(Server server, UUID id, EntityType type, Location location) {
        this.server = server;
        this.id = id;
        this.type = type;
        this.location = location;
        this.scheduler = new EntityScheduler(server.getGlobalRegionScheduler(), this);
    }

    /** A new entity of the type at the place, added to its world (living ones if no plugin stops the spawn). */
    static Entity spawn(Server server, Location at, EntityType type, ItemStack item) {
        StubEntity e = type == EntityType.ITEM ? new Dropped(server, at, item)
                : !type.isAlive() ? new StubEntity(server, UUID.randomUUID(), type, at)
                : type == EntityType.ARMOR_STAND ? new StubLiving(server, UUID.randomUUID(), type, at)
                : new StubMob(server, UUID.randomUUID(), type, at);
        // Only living entities fire a spawn event here, whereas Paper also fires ItemSpawnEvent
        // for items and EntitySpawnEvent for other entities, either of which can cancel the spawn.
        if (e instanceof StubLiving l) {
            var event = new org.bukkit.event.entity.CreatureSpawnEvent(l, "CUSTOM");
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                e.valid = false;
                return e;
            }
        }
        at.getWorld().addEntity(e);
        return e;
    }

    static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    @Override public String getName() {
        if (customName != null) return plain(customName);
        String n = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    @Override public void sendMessage(String message) {}
    @Override public boolean hasPermission(String permission) { return isOp(); }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean value) { op = value; }
    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public boolean isValid() { return valid; }
    @Override public Component customName() { return customName; }
    @Override public void customName(Component name) { customName = name; }

    /**
     * Always moves at once and completes with true, unlike Paper, which answers false for an
     * entity that carries passengers or is removed.
     */
    @Override public CompletableFuture<Boolean> teleportAsync(Location to) {
        moveTo(to);
        return CompletableFuture.completedFuture(true);
    }

    void moveTo(Location to) {
        if (to.getWorld() != location.getWorld()) {
            location.getWorld().removeEntity(this);
            to.getWorld().addEntity(this);
        }
        location = to.clone();
    }

    @Override public void remove() {
        valid = false;
        eject();
        if (vehicle != null) vehicle.passengers.remove(this);
        location.getWorld().removeEntity(this);
    }

    @Override public boolean isGlowing() { return glowing; }
    @Override public void setGlowing(boolean glowing) { this.glowing = glowing; }
    @Override public boolean hasGravity() { return gravity; }
    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }
    @Override public boolean isSilent() { return silent; }
    @Override public void setSilent(boolean silent) { this.silent = silent; }
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    @Override public int getFireTicks() { return fireTicks; }
    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }

    /** Standing exactly on top of a solid block. */
    @Override public boolean isOnGround() {
        return location.getY() == Math.floor(location.getY())
                && location.clone().add(0, -1, 0).getBlock().getType().isSolid();
    }

    @Override public List<Entity> getPassengers() { return new ArrayList<>(passengers); }
    @Override public Entity getVehicle() { return vehicle; }

    /**
     * No mount event is fired, unlike Paper, where a cancelled EntityMountEvent makes this return
     * false.
     */
    @Override public boolean addPassenger(Entity passenger) {
        if (passenger == this || !(passenger instanceof StubEntity p) || passengers.contains(p)) return false;
        if (p.vehicle != null) p.vehicle.passengers.remove(p);
        p.vehicle = this;
        passengers.add(p);
        return true;
    }

    @Override public boolean eject() {
        if (passengers.isEmpty()) return false;
        for (Entity p : passengers) ((StubEntity) p).vehicle = null;
        passengers.clear();
        return true;
    }

    /** Nothing moves on its own here, so the stand-in does not keep the velocity. */
    @Override public void setVelocity(Vector v) {}

    @Override public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z));
        out.remove(this);
        return out;
    }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
    @Override public EntityScheduler getScheduler() { return scheduler; }

    @Override public String toString() { return getClass().getSimpleName() + "{" + type + " " + id + "}"; }

    /** An item lying on the ground. */
    public static final class Dropped extends StubEntity implements Item {
        private final ItemStack item;

        Dropped(Server server, Location at, ItemStack item) {
            super(server, UUID.randomUUID(), EntityType.ITEM, at);
            this.item = item;
        }

        @Override public ItemStack getItemStack() { return item; }
    }
}

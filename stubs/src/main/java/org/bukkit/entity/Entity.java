// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/**
 * Unlike the Bukkit Entity interface, which also extends Nameable, Metadatable and
 * PersistentDataHolder, this one extends only CommandSender, though it still declares
 * getPersistentDataContainer itself.
 */
public interface Entity extends CommandSender {
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    boolean isValid();
    Component customName();
    void customName(Component name);
    CompletableFuture<Boolean> teleportAsync(Location location);
    void remove();
    boolean isGlowing();
    void setGlowing(boolean glowing);
    boolean hasGravity();
    void setGravity(boolean gravity);
    boolean isSilent();
    void setSilent(boolean silent);
    boolean isInvulnerable();
    void setInvulnerable(boolean invulnerable);
    int getFireTicks();
    void setFireTicks(int ticks);
    boolean isOnGround();
    List<Entity> getPassengers();
    Entity getVehicle();
    boolean addPassenger(Entity passenger);
    boolean eject();
    void setVelocity(Vector velocity);
    List<Entity> getNearbyEntities(double x, double y, double z);
    PersistentDataContainer getPersistentDataContainer();
    EntityScheduler getScheduler();
}

// Stand-in for a Paper server's living entities: health, effects and death, no game simulation.
package dev.flint.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A living entity: 20 health, potion effects that run out with the ticks, and death at 0. */
public class StubLiving extends StubEntity implements LivingEntity {
    private record Active(PotionEffect effect, long until) {}

    double health = 20;
    private boolean ai = true;
    private final Map<PotionEffectType, Active> effects = new ConcurrentHashMap<>();

    StubLiving(Server server, UUID id, EntityType type, Location at) {
        super(server, id, type, at);
    }

    private long now() { return server.getGlobalRegionScheduler().currentTick(); }

    @Override public double getHealth() { return health; }
    /**
     * Fixed at 20 for every type, unlike Paper, which takes it from the max health attribute that
     * differs between types.
     */
    @Override public double getMaxHealth() { return 20; }
    @Override public boolean isDead() { return health <= 0; }

    @Override public void setHealth(double value) {
        if (value < 0 || value > getMaxHealth()) throw new IllegalArgumentException("health must be between 0 and " + getMaxHealth());
        boolean wasAlive = health > 0;
        health = value;
        if (wasAlive && value <= 0) die();
    }

    /** Fires the death event; a mob is then removed from its world. */
    void die() {
        server.getPluginManager().callEvent(new EntityDeathEvent(this));
        remove();
    }

    @Override public void damage(double amount) {
        if (isInvulnerable() || isDead()) return;
        EntityDamageEvent event = new EntityDamageEvent(this, "CUSTOM", amount);
        server.getPluginManager().callEvent(event);
        // The full amount is taken on every call, unlike Paper, where armor and the no-damage
        // ticks after a hit can lessen or block it.
        if (!event.isCancelled()) setHealth(Math.max(0, health - amount));
    }

    @Override public boolean hasAI() { return ai; }
    @Override public void setAI(boolean ai) { this.ai = ai; }

    @Override public boolean addPotionEffect(PotionEffect effect) {
        // A duration of -1, which Bukkit treats as infinite, has already ended here.
        effects.put(effect.getType(), new Active(effect, now() + effect.getDuration()));
        return true;
    }

    @Override public boolean hasPotionEffect(PotionEffectType type) {
        Active a = effects.get(type);
        return a != null && a.until() > now();
    }

    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }

    @Override public Collection<PotionEffect> getActivePotionEffects() {
        List<PotionEffect> out = new ArrayList<>();
        for (Active a : effects.values())
            if (a.until() > now()) out.add(new PotionEffect(a.effect().getType(), (int) (a.until() - now()), a.effect().getAmplifier()));
        return out;
    }

    /** Nothing in the stand-in lets a player kill. */
    @Override public Player getKiller() { return null; }
}

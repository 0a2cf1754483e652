// Stand-in for a Paper server's mobs: a living entity with a target.
package dev.flint.stub;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;

/** A mob: what it attacks is kept, nothing moves it. */
public class StubMob extends StubLiving implements Mob {
    private LivingEntity target;

    StubMob(Server server, UUID id, EntityType type, Location at) {
        super(server, id, type, at);
    }

    @Override public LivingEntity getTarget() { return target; }
    @Override public void setTarget(LivingEntity target) { this.target = target; }
}

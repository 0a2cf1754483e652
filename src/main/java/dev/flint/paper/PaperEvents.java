/*
 * Builds the catalogue of script-visible server events. Each entry maps a dotted name such as
 * "player.join" to an EventSpec carrying a help text, whether the Bukkit event class implements
 * Cancellable, and parallel arrays of variable names and type labels. The constructor registers
 * the generic entry first and then calls ev once per event. ev splits its Var list into those
 * arrays and attaches a Binding holding the event class, an anchor function and the Var getters.
 * The getters are lambdas that run only when handed a live event of the bound class, so nothing is
 * read from the server while the catalogue is built.
 */
package dev.flint.paper;

import com.destroystokyo.paper.event.player.PlayerArmorChangeEvent;
import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import dev.flint.engine.EventSpec;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.event.world.WorldLoadEvent;

/**
 * Each instance builds its own complete catalogue in its constructor, so two instances share no
 * specs or bindings.
 */
final class PaperEvents {

    /** A named, typed value that scripts can read from an event. */
    record Var<E>(String name, String type, Function<E, Object> get) {}

    /**
     * Ties a spec to a concrete event class. vars holds the getters in the same order as the names
     * and types arrays handed to the spec, so index i in one lines up with index i in the others.
     */
    static final class Binding<E extends Event> {
        /**
         * The class the getters are typed against; a value passed to anchor or to a getter must be
         * an instance of it.
         */
        final Class<E> cls;
        /**
         * Returns one object per event, and its kind differs by entry: a player, an entity, a
         * block, a location, or null for entries such as weather.change, world.load, server.ping
         * and server.command.
         */
        final Function<E, Object> anchor;
        /**
         * A generic array because the varargs parameter of ev arrives as one; the array built for
         * each ev call is stored as it is.
         */
        final Var<E>[] vars;

        /**
         * Only assigns the three fields; it checks neither nulls nor that vars matches the spec's
         * arrays.
         */
        Binding(Class<E> cls, Function<E, Object> anchor, Var<E>[] vars) {
            this.cls = cls;
            this.anchor = anchor;
            this.vars = vars;
        }
    }

    /** Event descriptors by name, in registration order; the generic 'event' one comes first. */
    final Map<String, EventSpec> specs = new LinkedHashMap<>();
    /** Matches any event class given by name; it carries no binding of its own. */
    final EventSpec generic = new EventSpec("event",
            "Any event of the server or of another plugin, by class name: "
                    + "on event \"PlayerBedLeaveEvent\": " + "Read its data through 'event' "
                    + "(event.bed, event.player...). For events of other plugins give the full class name.",
            true, true, new String[] { "player", "entity", "block", "world" },
            new String[] { "player", "entity", "block", "world" }, null);

    /**
     * Needed because Var<E>... creates a generic varargs array. The method only reads that array
     * and stores it, and the annotation is allowed here because the method is private.
     */
    @SafeVarargs
    private <E extends Event> void ev(String name, Class<E> cls, String doc, Function<E, Object> anchor,
                                      Var<E>... vars) {
        // Both arrays are sized to the number of Var arguments, so an empty Var list would give
        // two empty arrays.
        String[] names = new String[vars.length], types = new String[vars.length];
        // Copies each Var's name and type label into position i; for player.move this gives names
        // {player, origin, destination} and types {player, location, location}.
        for (int i = 0; i < vars.length; i++) {
            names[i] = vars[i].name();
            types[i] = vars[i].type();
        }
        // Cancellability comes from the class, not from a flag. BlockBreakEvent implements
        // Cancellable, so block.break gets true; PlayerJoinEvent does not, so player.join gets
        // false. The fourth argument is false for every entry made here, while the generic entry
        // passes true. Reusing a name would replace the earlier spec but keep its original place
        // in the LinkedHashMap order.
        specs.put(name, new EventSpec(name, doc, Cancellable.class.isAssignableFrom(cls), false, names, types,
                new Binding<>(cls, anchor, vars)));
    }

    /**
     * Lets E be inferred from the ev call the Var sits in, so each lambda sees the concrete event
     * type and can call, say, getPlayer on it without a cast.
     */
    private static <E> Var<E> v(String name, String type, Function<E, Object> get) {
        return new Var<>(name, type, get);
    }

    PaperEvents() {
        // Put before any ev call so the generic entry leads the map's iteration order.
        specs.put(generic.name, generic);
        // Type labels are plain strings. Nothing in this class checks that a getter's result
        // matches its label, and several "text" getters, such as cause, action, state and
        // gamemode, return enum values rather than strings.
        ev("player.join", PlayerJoinEvent.class, "A player joined the server.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()));
        // Same shape as player.join: the leaving player is both the anchor and the only variable.
        ev("player.quit", PlayerQuitEvent.class, "A player left the server.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()));
        // The message is an Adventure Component; the plain-text serializer flattens it to a String
        // without colours or other styling, so scripts compare against bare text.
        ev("player.chat", AsyncChatEvent.class, "A player sent a chat message. "
                + "Runs off the main thread: read the message and cancel here, but 'wait 1 tick' before touching the world.",
                e -> e.getPlayer(), v("player", "player", e -> e.getPlayer()),
                v("message", "text", e -> PlainTextComponentSerializer.plainText().serialize(e.message())));
        // getMessage gives the whole typed line, slash and arguments together, as one string, for
        // example "/spawn home".
        ev("player.command", PlayerCommandPreprocessEvent.class, "A player typed a command (before it runs).",
                e -> e.getPlayer(), v("player", "player", e -> e.getPlayer()),
                v("message", "text", e -> e.getMessage()));
        // Since turning the head also fires this event, origin and destination can share a
        // position and differ only in yaw or pitch.
        ev("player.move", PlayerMoveEvent.class,
                "A player moved or looked around. Fires very often: keep the handler small.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()), v("origin", "location", e -> e.getFrom()),
                v("destination", "location", e -> e.getTo()));
        ev("player.teleport", PlayerTeleportEvent.class, "A player is being teleported.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()), v("origin", "location", e -> e.getFrom()),
                v("destination", "location", e -> e.getTo()), v("cause", "text", e -> e.getCause()));
        // block is null when air was clicked and item is null when the hand is empty; action tells
        // a left click from a right click and air from a block.
        ev("player.interact", PlayerInteractEvent.class, "A player clicked air or a block.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()), v("block", "block", e -> e.getClickedBlock()),
                v("item", "item", e -> e.getItem()), v("action", "text", e -> e.getAction()));
        // Only the right-clicked entity is exposed, not the hand that was used.
        ev("player.interact_entity", PlayerInteractEntityEvent.class, "A player right-clicked an entity.",
                e -> e.getPlayer(), v("player", "player", e -> e.getPlayer()),
                v("entity", "entity", e -> e.getRightClicked()));
        // The dying player is read through getEntity, which PlayerDeathEvent inherits from
        // EntityDeathEvent. killer is null when no player is credited, and the death message is
        // checked for null before serializing, so message can be null too.
        ev("player.death", PlayerDeathEvent.class, "A player died.", e -> e.getEntity(),
                v("player", "player", e -> e.getEntity()), v("killer", "player", e -> e.getEntity().getKiller()),
                v("message", "text",
                        e -> e.deathMessage() == null ? null
                                : PlainTextComponentSerializer.plainText().serialize(e.deathMessage())));
        // location is the respawn point the event holds at the moment the getter runs.
        ev("player.respawn", PlayerRespawnEvent.class, "A player respawned.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()), v("location", "location", e -> e.getRespawnLocation()));
        // getItemDrop returns the dropped Item entity; the getter unwraps it to its ItemStack so
        // item has the same shape as in the other entries.
        ev("player.drop", PlayerDropItemEvent.class, "A player dropped an item.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()), v("item", "item", e -> e.getItemDrop().getItemStack()));
        ev("player.consume", PlayerItemConsumeEvent.class, "A player ate or drank something.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()), v("item", "item", e -> e.getItem()));
        // sneaking is the new state: true when starting, false when stopping.
        ev("player.sneak", PlayerToggleSneakEvent.class, "A player started or stopped sneaking.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()), v("sneaking", "bool", e -> e.isSneaking()));
        // origin is the world that was left; the new world is reachable through the player.
        ev("player.world_change", PlayerChangedWorldEvent.class, "A player arrived in another world.",
                e -> e.getPlayer(), v("player", "player", e -> e.getPlayer()), v("origin", "world", e -> e.getFrom()));
        // Both levels are given so a script can compute the change: old_level 4 and new_level 5
        // means one level was gained.
        ev("player.level_change", PlayerLevelChangeEvent.class, "A player's experience level changed.",
                e -> e.getPlayer(), v("player", "player", e -> e.getPlayer()),
                v("old_level", "number", e -> e.getOldLevel()), v("new_level", "number", e -> e.getNewLevel()));
        // The event's entity is offered under the player label. level is the food level the event
        // is setting, not the one before the change.
        ev("player.hunger", FoodLevelChangeEvent.class, "A player's food level is changing.", e -> e.getEntity(),
                v("player", "player", e -> e.getEntity()), v("level", "number", e -> e.getFoodLevel()));
        // gamemode is the mode being switched to.
        ev("player.gamemode_change", PlayerGameModeChangeEvent.class, "A player's game mode is changing.",
                e -> e.getPlayer(), v("player", "player", e -> e.getPlayer()),
                v("gamemode", "text", e -> e.getNewGameMode()));
        // The event carries only slot numbers, so item is looked up in the player's inventory at
        // the new slot; selecting slot 3 yields whatever stack sits in slot 3 when the getter
        // runs.
        ev("player.item_held", PlayerItemHeldEvent.class, "A player selected another hotbar slot.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()), v("slot", "number", e -> e.getNewSlot()),
                v("previous", "number", e -> e.getPreviousSlot()),
                v("item", "item", e -> e.getPlayer().getInventory().getItem(e.getNewSlot())));
        // Only getOffHandItem is exposed, the off-hand side of the swap; the main-hand side is not
        // offered.
        ev("player.swap_hands", PlayerSwapHandItemsEvent.class,
                "A player pressed the swap-hands key (F). Popular as a menu shortcut.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()), v("item", "item", e -> e.getOffHandItem()));
        // caught comes straight from getCaught and is null when nothing was hooked.
        ev("player.fish", PlayerFishEvent.class,
                "Something happened while fishing. State is fishing, caught_fish, caught_entity, "
                        + "in_ground, failed_attempt, reel_in or bite.",
                e -> e.getPlayer(), v("player", "player", e -> e.getPlayer()), v("state", "text", e -> e.getState()),
                v("caught", "entity", e -> e.getCaught()));
        // The kick reason is a Component and is flattened to plain text, as the chat message is.
        ev("player.kick", PlayerKickEvent.class, "A player is being kicked.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()),
                v("reason", "text", e -> PlainTextComponentSerializer.plainText().serialize(e.reason())));
        // The bed is offered under the shared name block, so scripts use the same variable as in
        // the other block events.
        ev("player.bed_enter", PlayerBedEnterEvent.class, "A player is getting into a bed.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()), v("block", "block", e -> e.getBed()));
        // Named as a player event but bound to EntityPickupItemEvent, so mobs picking items up
        // also match; the picker is therefore offered as entity, not player.
        ev("player.pickup", EntityPickupItemEvent.class,
                "An entity (usually a player) is picking up an item from the ground.", e -> e.getEntity(),
                v("entity", "entity", e -> e.getEntity()), v("item", "item", e -> e.getItem().getItemStack()));
        // Only the key part of the advancement's namespaced key is kept and the namespace is
        // dropped, so two advancements that differ only by namespace read the same here.
        ev("player.advancement", PlayerAdvancementDoneEvent.class, "A player completed an advancement.",
                e -> e.getPlayer(), v("player", "player", e -> e.getPlayer()),
                v("advancement", "text", e -> e.getAdvancement().getKey().getKey()));
        // flying is the new state, true when flight starts.
        ev("player.toggle_flight", PlayerToggleFlightEvent.class, "A player started or stopped flying.",
                e -> e.getPlayer(), v("player", "player", e -> e.getPlayer()), v("flying", "bool", e -> e.isFlying()));
        // The anchor is null because the event has no player, entity or block. raining is
        // toWeatherState, true when rain is starting.
        ev("weather.change", WeatherChangeEvent.class, "Rain is starting or stopping in a world.", e -> null,
                v("world", "world", e -> e.getWorld()), v("raining", "bool", e -> e.toWeatherState()));
        ev("block.break", BlockBreakEvent.class, "A player broke a block.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()), v("block", "block", e -> e.getBlock()));
        ev("block.place", BlockPlaceEvent.class, "A player placed a block.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()), v("block", "block", e -> e.getBlock()));
        // damage is getFinalDamage, the amount after reductions such as armour. attacker uses a
        // pattern match: it yields the damager for the by-entity subclass and null for any other
        // damage event.
        ev("entity.damage", EntityDamageEvent.class, "An entity (including players) is taking damage.",
                e -> e.getEntity(), v("entity", "entity", e -> e.getEntity()),
                v("damage", "number", e -> e.getFinalDamage()), v("cause", "text", e -> e.getCause()),
                v("attacker", "entity", e -> e instanceof EntityDamageByEntityEvent by ? by.getDamager() : null));
        // killer is the credited player or null, as in player.death.
        ev("entity.death", EntityDeathEvent.class, "An entity died.", e -> e.getEntity(),
                v("entity", "entity", e -> e.getEntity()), v("killer", "player", e -> e.getEntity().getKiller()));
        ev("entity.spawn", CreatureSpawnEvent.class, "A creature is spawning.", e -> e.getEntity(),
                v("entity", "entity", e -> e.getEntity()), v("reason", "text", e -> e.getSpawnReason()));
        // Unlike the other entity entries, this one is anchored on the explosion location rather
        // than on the entity.
        ev("entity.explode", EntityExplodeEvent.class, "An entity (TNT, creeper...) is exploding.", e -> e.getLocation(),
                v("entity", "entity", e -> e.getEntity()), v("location", "location", e -> e.getLocation()));
        // shooter is read from the projectile itself. target and block both come from the hit, so
        // a hit on a block leaves target null and a hit on an entity leaves block null.
        ev("projectile.hit", ProjectileHitEvent.class, "A projectile hit a block or an entity.", e -> e.getEntity(),
                v("projectile", "entity", e -> e.getEntity()), v("shooter", "entity", e -> e.getEntity().getShooter()),
                v("target", "entity", e -> e.getHitEntity()), v("block", "block", e -> e.getHitBlock()));
        // item is the bucket stack the event reports.
        ev("player.bucket_fill", PlayerBucketFillEvent.class, "A player is filling a bucket.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()), v("block", "block", e -> e.getBlock()),
                v("item", "item", e -> e.getItemStack()));
        ev("player.bucket_empty", PlayerBucketEmptyEvent.class, "A player is emptying a bucket.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()), v("block", "block", e -> e.getBlock()),
                v("item", "item", e -> e.getItemStack()));
        ev("player.item_break", PlayerItemBreakEvent.class, "A player's tool or armour broke.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()), v("item", "item", e -> e.getBrokenItem()));
        // amount counts experience points, not levels.
        ev("player.exp_change", PlayerExpChangeEvent.class, "A player is gaining experience points.",
                e -> e.getPlayer(), v("player", "player", e -> e.getPlayer()),
                v("amount", "number", e -> e.getAmount()));
        // Offers the same origin and destination pair as player.teleport, without a cause.
        ev("player.portal", PlayerPortalEvent.class, "A player is going through a portal.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()), v("origin", "location", e -> e.getFrom()),
                v("destination", "location", e -> e.getTo()));
        ev("player.shear", PlayerShearEntityEvent.class, "A player is shearing an entity.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()), v("entity", "entity", e -> e.getEntity()));
        // Only the player is offered; the jump's positions are not.
        ev("player.jump", PlayerJumpEvent.class, "A player jumped.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()));
        // slot is the armour slot type. An empty slot shows as an air stack, which the getters
        // turn into null, so taking off a helmet gives new_item null and putting one on gives
        // old_item null.
        ev("player.armor_change", PlayerArmorChangeEvent.class,
                "A player put on or took off a piece of armour.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()), v("slot", "text", e -> e.getSlotType()),
                v("old_item", "item", e -> e.getOldItem().getType().isAir() ? null : e.getOldItem()),
                v("new_item", "item", e -> e.getNewItem().getType().isAir() ? null : e.getNewItem()));
        ev("block.burn", BlockBurnEvent.class, "A block is being destroyed by fire.", e -> e.getBlock(),
                v("block", "block", e -> e.getBlock()));
        ev("block.ignite", BlockIgniteEvent.class, "A block is being set on fire.", e -> e.getBlock(),
                v("block", "block", e -> e.getBlock()), v("player", "player", e -> e.getPlayer()),
                v("cause", "text", e -> e.getCause()));
        ev("block.grow", BlockGrowEvent.class, "A crop or plant is growing.", e -> e.getBlock(),
                v("block", "block", e -> e.getBlock()));
        ev("block.fade", BlockFadeEvent.class, "A block is melting, decaying or drying out.", e -> e.getBlock(),
                v("block", "block", e -> e.getBlock()));
        ev("block.form", BlockFormEvent.class, "A block is forming (snow, ice, obsidian...).", e -> e.getBlock(),
                v("block", "block", e -> e.getBlock()));
        // block is the block being changed and source is the block it spreads from.
        ev("block.spread", BlockSpreadEvent.class, "A block is spreading (fire, grass, mushrooms...).",
                e -> e.getBlock(), v("block", "block", e -> e.getBlock()), v("source", "block", e -> e.getSource()));
        // Anchored on the exploding block itself.
        ev("block.explode", BlockExplodeEvent.class, "A block (a bed, a respawn anchor...) is exploding.",
                e -> e.getBlock(), v("block", "block", e -> e.getBlock()));
        // Fires when a player starts hitting a block; the break itself is the block.break entry.
        ev("block.damage", BlockDamageEvent.class, "A player started hitting a block.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()), v("block", "block", e -> e.getBlock()));
        ev("sign.change", SignChangeEvent.class, "A player finished writing a sign.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()), v("block", "block", e -> e.getBlock()),
                v("lines", "list", e -> {
                    // Flattens each Component line in order, so the list holds one plain string
                    // per sign line with the top line at index 0; a new list is built on every
                    // call.
                    List<String> out = new ArrayList<>();
                    for (Component c : e.lines())
                        out.add(PlainTextComponentSerializer.plainText().serialize(c));
                    return out;
                }));
        // target can be null when a mob drops its target.
        ev("entity.target", EntityTargetEvent.class, "A mob is choosing (or forgetting) a target.", e -> e.getEntity(),
                v("entity", "entity", e -> e.getEntity()), v("target", "entity", e -> e.getTarget()),
                v("reason", "text", e -> e.getReason()));
        // getOwner returns an AnimalTamer; only a Player is passed on and any other owner becomes
        // null.
        ev("entity.tame", EntityTameEvent.class, "An animal is being tamed.", e -> e.getEntity(),
                v("entity", "entity", e -> e.getEntity()),
                v("player", "player", e -> e.getOwner() instanceof Player p ? p : null));
        // An instanceof test on null is false, so a missing breeder also gives a null player.
        ev("entity.breed", EntityBreedEvent.class, "Two animals are having a baby.", e -> e.getEntity(),
                v("entity", "entity", e -> e.getEntity()), v("mother", "entity", e -> e.getMother()),
                v("father", "entity", e -> e.getFather()),
                v("player", "player", e -> e.getBreeder() instanceof Player p ? p : null));
        // force is the draw strength the event reports, offered as a number.
        ev("entity.shoot_bow", EntityShootBowEvent.class, "An entity is shooting a bow or crossbow.", e -> e.getEntity(),
                v("entity", "entity", e -> e.getEntity()), v("projectile", "entity", e -> e.getProjectile()),
                v("force", "number", e -> e.getForce()));
        // amount is the health being restored and reason is the regain reason.
        ev("entity.heal", EntityRegainHealthEvent.class, "An entity is regaining health.", e -> e.getEntity(),
                v("entity", "entity", e -> e.getEntity()), v("amount", "number", e -> e.getAmount()),
                v("reason", "text", e -> e.getRegainReason()));
        ev("entity.combust", EntityCombustEvent.class, "An entity is catching fire.", e -> e.getEntity(),
                v("entity", "entity", e -> e.getEntity()));
        // Offers origin and destination locations, as the player teleport entry does.
        ev("entity.teleport", EntityTeleportEvent.class,
                "A non-player entity is teleporting (endermen, chorus fruit...).", e -> e.getEntity(),
                v("entity", "entity", e -> e.getEntity()), v("origin", "location", e -> e.getFrom()),
                v("destination", "location", e -> e.getTo()));
        // Anchored on the entering entity, not on the vehicle.
        ev("vehicle.enter", VehicleEnterEvent.class,
                "An entity is getting into a boat, minecart or onto a mount.", e -> e.getEntered(),
                v("vehicle", "entity", e -> e.getVehicle()), v("entity", "entity", e -> e.getEntered()));
        ev("vehicle.exit", VehicleExitEvent.class, "An entity is leaving a vehicle.", e -> e.getExited(),
                v("vehicle", "entity", e -> e.getVehicle()), v("entity", "entity", e -> e.getExited()));
        // Offers both the Item entity and the stack unwrapped from it.
        ev("item.spawn", ItemSpawnEvent.class, "An item is dropping into the world.", e -> e.getEntity(),
                v("entity", "entity", e -> e.getEntity()), v("item", "item", e -> e.getEntity().getItemStack()),
                v("location", "location", e -> e.getLocation()));
        // item is the recipe's result, which is the same for every craft of that recipe and is not
        // read from the cursor.
        ev("item.craft", CraftItemEvent.class, "A player is taking a crafted item out of the grid.",
                e -> e.getWhoClicked(), v("player", "player", e -> e.getWhoClicked()),
                v("item", "item", e -> e.getRecipe().getResult()));
        // cost is the experience-level cost of the chosen enchantment.
        ev("item.enchant", EnchantItemEvent.class, "A player is enchanting an item at a table.",
                e -> e.getEnchanter(), v("player", "player", e -> e.getEnchanter()),
                v("item", "item", e -> e.getItem()), v("cost", "number", e -> e.getExpLevelCost()));
        // The block is the furnace; source is the input being smelted and result the output.
        ev("furnace.smelt", FurnaceSmeltEvent.class, "A furnace finished smelting an item.", e -> e.getBlock(),
                v("block", "block", e -> e.getBlock()), v("source", "item", e -> e.getSource()),
                v("result", "item", e -> e.getResult()));
        // The anchor is null; only the loaded world is offered.
        ev("world.load", WorldLoadEvent.class, "A world finished loading.", e -> null,
                v("world", "world", e -> e.getWorld()));
        // Anchored on the bolt's location, the same value that location exposes.
        ev("lightning.strike", LightningStrikeEvent.class, "Lightning is striking.",
                e -> e.getLightning().getLocation(), v("world", "world", e -> e.getWorld()),
                v("location", "location", e -> e.getLightning().getLocation()));
        // The anchor is null. address is the pinging client's IP as a string from getHostAddress,
        // followed by the online and maximum player counts.
        ev("server.ping", ServerListPingEvent.class,
                "Someone refreshed the server list. Change the text with event.motd(\"<green>Hello\").",
                e -> null, v("address", "text", e -> e.getAddress().getHostAddress()), v("players", "number", e -> e.getNumPlayers()),
                v("max_players", "number", e -> e.getMaxPlayers()));
        // sender is whoever issued the command, and message is the command text from getCommand.
        ev("server.command", ServerCommandEvent.class,
                "The console (or a command block) is running a command.", e -> null,
                v("sender", "sender", e -> e.getSender()), v("message", "text", e -> e.getCommand()));
        // slot is getSlot, numbered within the clicked inventory rather than across the whole
        // view; item is the stack in that slot and can be null when the slot is empty.
        ev("inventory.click", InventoryClickEvent.class, "A player clicked a slot in an inventory.",
                e -> e.getWhoClicked(), v("player", "player", e -> e.getWhoClicked()),
                v("inventory", "inventory", e -> e.getInventory()), v("slot", "number", e -> e.getSlot()),
                v("item", "item", e -> e.getCurrentItem()), v("click", "text", e -> e.getClick()));
        // Same shape as inventory.close: the player and the inventory being opened.
        ev("inventory.open", InventoryOpenEvent.class, "A player is opening an inventory.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()), v("inventory", "inventory", e -> e.getInventory()));
        // The event fires after the inventory has closed; this entry offers the same player and
        // inventory pair as inventory.open.
        ev("inventory.close", InventoryCloseEvent.class, "A player closed an inventory.", e -> e.getPlayer(),
                v("player", "player", e -> e.getPlayer()), v("inventory", "inventory", e -> e.getInventory()));
    }
}

/*
 * Exposes Bukkit and Paper server objects to Flint scripts by registering a type descriptor for
 * each Bukkit class in the engine's type registry, then registering the script modules that create
 * or find those objects. Each descriptor pairs a script-visible name with a getter and sometimes a
 * setter, or with a method body that receives the target object, a call context f and the argument
 * array a. Script arguments reach Bukkit through the conversion helpers material, item, location,
 * effect and enchantment, which accept loose values such as type names and throw FlintError with a
 * readable message when they cannot. display supplies short text forms for messages, and readTag
 * and writeTag keep script data as JSON strings in persistent data containers. register needs the
 * running engine and the plugin, and also hands both to the menu, HUD and extras registrations.
 */
package dev.flint.paper;

import dev.flint.engine.Flint;
import dev.flint.store.Json;
import dev.flint.vm.FlintError;
import dev.flint.vm.TypeRegistry;
import dev.flint.vm.Values;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * How Bukkit objects show up in Flint: the type descriptors for players, entities,
 * worlds, blocks, items and inventories, and the modules that create or find them.
 */
final class PaperTypes {

    /**
     * Holds only static helpers and static nested module classes, so the constructor is private
     * and nothing here creates an instance.
     */
    private PaperTypes() {}

    // ---- display ----------------------------------------------------------------

    /** A readable short form, so messages don't dump object internals. */
    static String display(Object o) {
        // Players are checked first so they always show by their name. Every entity is also a
        // command sender, so other entities are checked before senders and show by their type.
        if (o instanceof Player p) return p.getName();
        // A non-player entity shows its type in lower case: a zombie shows as zombie, even if it
        // carries a custom name.
        if (o instanceof Entity e) return e.getType().name().toLowerCase(Locale.ROOT);
        // Only senders that are not entities reach this test, such as the console, and they show
        // by their sender name.
        if (o instanceof CommandSender s) return s.getName();
        if (o instanceof World w) return w.getName();
        // Each coordinate is rounded to two decimals by scaling by 100, rounding to a whole number
        // and dividing back: x 12.3456 becomes 1234.56, then 1235, then 12.35. The world suffix is
        // left off when the location has no world.
        if (o instanceof Location l)
            return Values.fmt(Math.round(l.getX() * 100) / 100.0) + ", "
                    + Values.fmt(Math.round(l.getY() * 100) / 100.0) + ", "
                    + Values.fmt(Math.round(l.getZ() * 100) / 100.0)
                    + (l.getWorld() == null ? "" : " in " + l.getWorld().getName());
        // Blocks print their material in lower case, so a stone block prints as stone.
        if (o instanceof Block b) return b.getType().name().toLowerCase(Locale.ROOT);
        // A stack puts its amount before the type, so three diamonds print as 3 diamond.
        if (o instanceof ItemStack i)
            return i.getAmount() + " " + i.getType().name().toLowerCase(Locale.ROOT);
        // Menus are tested before plain inventories; both give a fixed word rather than listing
        // their contents.
        if (o instanceof PaperMenus.Menu) return "menu";
        if (o instanceof Inventory) return "inventory";
        // Events show by the name Bukkit reports for them.
        if (o instanceof Event e) return e.getEventName();
        // Null means no short form applies here, leaving the caller to choose its own text.
        return null;
    }

    // ---- conversions ------------------------------------------------------------

    /** A Material from one, an item, a block, or a type name ("diamond"). */
    static Material material(Object o) {
        // Materials, items and blocks give their own type directly; any other value, null
        // included, is converted to text and looked up by name.
        if (o instanceof Material m) return m;
        if (o instanceof ItemStack i) return i.getType();
        if (o instanceof Block b) return b.getType();
        // matchMaterial ignores case and an optional minecraft: prefix, so Diamond and
        // minecraft:diamond both give DIAMOND; an unknown name returns null, which becomes a
        // script error naming the value.
        Material m = Material.matchMaterial(Values.text(o));
        if (m == null) throw new FlintError("unknown item or block type '" + o + "'");
        return m;
    }

    /** An ItemStack from one, or a type name. */
    static ItemStack item(Object o, int amount) {
        // An existing stack is returned as it is and the amount is ignored, which is why give,
        // drop and inventory add clone an item argument before placing it.
        if (o instanceof ItemStack i) return i;
        // Null is refused here with its own message, before material() would turn it into text.
        if (o == null) throw new FlintError("expected an item but got none");
        Material m = material(o);
        // Materials that exist only as placed blocks report isItem as false and cannot be held, so
        // they are refused.
        if (!m.isItem()) throw new FlintError("'" + o + "' cannot be held as an item");
        // Amounts below 1, zero and negatives included, become 1: item("diamond", 0) gives one
        // diamond. Larger amounts are passed on as given, with no cap at the stack size.
        return new ItemStack(m, Math.max(1, amount));
    }

    /** A Location from a location, an entity, or a block. */
    static Location location(Object o) {
        // Accepts a location as is, the current position of an entity, or the position of a block;
        // any other value, null included, is an error.
        if (o instanceof Location l) return l;
        if (o instanceof Entity e) return e.getLocation();
        if (o instanceof Block b) return b.getLocation();
        // The message shows what the script passed, using Values.str, or the word none for null.
        throw new FlintError("expected a location but got "
                + (o == null ? "none" : Values.str(o)));
    }

    /** Turns off the italic style Minecraft gives custom item names and lore,
     *  unless the component sets italics itself. */
    static Component upright(Component c) {
        // decorationIfAbsent only fills in italic when the component leaves it unset, so an
        // explicit italic choice is kept; Adventure components are immutable, so callers must use
        // the returned component rather than the argument.
        return c.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    /**
     * Builds the registry key for effect and enchantment lookups from a script value; the text is
     * lower-cased first, and a name with no namespace, such as speed, falls into the minecraft
     * namespace.
     */
    private static NamespacedKey key(Object o, String what) {
        NamespacedKey k = NamespacedKey.fromString(Values.text(o).toLowerCase(Locale.ROOT));
        // fromString returns null for text a key cannot hold, such as a name with spaces; what
        // names the kind of value in the error.
        if (k == null) throw new FlintError("invalid " + what + " name '" + o + "'");
        return k;
    }

    /** A potion effect type from a name such as "speed" or "regeneration". */
    static PotionEffectType effect(Object o) {
        // Looks the key up in the server's potion effect registry; a well-formed name with no such
        // effect gives null and an error that lists sample names.
        PotionEffectType t = Registry.POTION_EFFECT_TYPE.get(key(o, "effect"));
        if (t == null)
            throw new FlintError("unknown effect '" + o
                    + "' (examples: speed, regeneration, night_vision)");
        return t;
    }

    /** An enchantment from a name such as "sharpness". */
    static Enchantment enchantment(Object o) {
        // The same lookup as effect(), against the enchantment registry.
        Enchantment en = Registry.ENCHANTMENT.get(key(o, "enchantment"));
        if (en == null)
            throw new FlintError("unknown enchantment '" + o
                    + "' (examples: sharpness, unbreaking, efficiency)");
        return en;
    }

    /** Reads Flint data back out of a container, or none if never written. */
    static Object readTag(PersistentDataContainer pdc, Object key) {
        // Every value lives as one STRING entry holding JSON, under a key built by
        // PaperExtras.key, so lists and maps are stored as a single encoded text.
        String raw = pdc.get(PaperExtras.key(key), PersistentDataType.STRING);
        // A missing entry gives null, which scripts see as none; a present entry is decoded back
        // into a Flint value.
        return raw == null ? null : Json.decode(raw);
    }

    /** Writes Flint data into a container; none removes the tag. */
    static void writeTag(PersistentDataContainer pdc, Object key, Object value) {
        // Writing none deletes the entry rather than storing an encoded null, so a later readTag
        // gives none in both cases.
        if (value == null) pdc.remove(PaperExtras.key(key));
        else pdc.set(PaperExtras.key(key), PersistentDataType.STRING, Json.encode(value));
    }

    /** The plain text of a component, or none. */
    private static String plain(Component c) {
        // Flattens a rich component to its bare text, dropping colours and formatting; null stays
        // null, so unset names read as none.
        return c == null ? null : PlainTextComponentSerializer.plainText().serialize(c);
    }

    // ---- registration -----------------------------------------------------------

    static void register(Flint e, FlintPaper plugin) {
        // Every descriptor below goes into this one registry; a prop takes a getter and, when
        // writable, a setter taking the target and the new value, and a method body takes the
        // target, f and the argument array.
        TypeRegistry t = e.types;

        /* OfflinePlayer — any player, online or not. */
        t.register("offline_player", OfflinePlayer.class,
                "A player who may be offline, from players.offline(name).",
                b -> b
                        .prop("name", "text", "Last known name (none if the player never joined).",
                                OfflinePlayer::getName)
                        .prop("uuid", "text", "Unique id.", p -> p.getUniqueId())
                        .prop("online", "bool", "True if the player is on the server right now.",
                                OfflinePlayer::isOnline)
                        .prop("has_played", "bool", "True if the player has joined this server before.",
                                OfflinePlayer::hasPlayedBefore)
                        .prop("first_played", "number", "When the player first joined, as a time.now() value.",
                                p -> p.getFirstPlayed() / 1000.0)
                        .prop("last_seen", "number", "When the player was last online, as a time.now() value.",
                                p -> p.getLastSeen() / 1000.0)
                        .prop("banned", "bool", "True if the player is banned.", OfflinePlayer::isBanned)
                        .prop("whitelisted", "bool", "Whether the player is on the whitelist.",
                                OfflinePlayer::isWhitelisted,
                                (p, v) -> p.setWhitelisted(Values.truthy(v)))
                        .prop("op", "bool", "Whether the player is a server operator.",
                                org.bukkit.permissions.ServerOperator::isOp,
                                (p, v) -> p.setOp(Values.truthy(v)))
                        .prop("player", "player", "The online player, or none.",
                                OfflinePlayer::getPlayer)
                        .method("ban", "([reason])", "Bans the player (and kicks them if online).",
                                (p, f, a) -> {
                                    // The reason defaults to Banned when no argument, or none, is
                                    // passed.
                                    String reason = a.length > 0 && a[0] != null ? Values.str(a[0]) : "Banned";
                                    // A null expiry date makes the ban permanent, and Flint is
                                    // recorded as the source of the ban.
                                    p.ban(reason, (java.util.Date) null, "Flint");
                                    // A player who is online at the time is also kicked, shown the
                                    // same reason as a component.
                                    if (p.getPlayer() != null) p.getPlayer().kick(e.component(reason));
                                    return null;
                                })
                        .method("unban", "()", "Lifts a ban.",
                                (p, f, a) -> {
                                    // Pardons by name on the name ban list; a player with no known
                                    // name is left as is.
                                    if (p.getName() != null)
                                        Bukkit.getBanList(
                                                org.bukkit.BanList.Type.NAME).pardon(p.getName());
                                    // The method gives none back to the script.
                                    return null;
                                }));

        /* event — raw access inside an 'on' block */
        t.register("event", Event.class, "The raw event inside an 'on' block.",
                b -> b
                        .prop("name", "text", "Bukkit name of the event.", Event::getEventName)
                        .prop("cancelled", "bool", "Whether the event is cancelled.",
                                ev -> ev instanceof Cancellable c ? c.isCancelled() : false,
                                (ev, v) -> {
                                    // Only Cancellable events can be changed: reading cancelled on
                                    // any other event gives false, but assigning to it raises a
                                    // script error.
                                    if (ev instanceof Cancellable c) c.setCancelled(Values.truthy(v));
                                    else throw new FlintError("this event cannot be cancelled");
                                }));

        /* CommandSender — whoever ran a command: a player or the console */
        t.register("sender", CommandSender.class,
                "Whoever ran a command: a player or the console.",
                b -> b
                        .prop("name", "text", "Name of the sender.", CommandSender::getName)
                        .prop("is_player", "bool", "True if the sender is a player.",
                                s -> s instanceof Player)
                        .prop("is_console", "bool", "True if the sender is the console.",
                                s -> s instanceof org.bukkit.command.ConsoleCommandSender)
                        .method("has_permission", "(permission)", "True if the sender has the permission.",
                                (s, f, a) -> s.hasPermission(Values.text(a[0])))
                        .method("send", "(message)", "Sends a message.",
                                (s, f, a) -> { s.sendMessage(f.engine.component(a[0])); return null; }));

        /* Entity — anything in the world */
        t.register("entity", Entity.class, "Any entity: a mob, an item, a player...",
                b -> b
                        .prop("uuid", "text", "Unique id.", e2 -> e2.getUniqueId())
                        .prop("type", "text", "Entity type, such as zombie.", Entity::getType)
                        .prop("name", "text", "Name of the entity.", CommandSender::getName)
                        .prop("location", "location", "Where the entity is.", Entity::getLocation)
                        .prop("world", "world", "The world the entity is in.", Entity::getWorld)
                        .prop("is_valid", "bool", "False once the entity is removed or dead.", Entity::isValid)
                        .prop("is_player", "bool", "True if the entity is a player.",
                                e2 -> e2 instanceof Player)
                        .prop("custom_name", "text", "Name tag shown above the entity.",
                                e2 -> plain(e2.customName()),
                                (e2, v) -> e2.customName(v == null ? null : e.component(v)))
                        .method("teleport", "(location)", "Teleports the entity (to a location, entity or block).",
                                (e2, f, a) -> { e2.teleportAsync(location(a[0])); return null; })
                        .method("remove", "()", "Removes the entity from the world.",
                                (e2, f, a) -> { if (!(e2 instanceof Player)) e2.remove(); return null; })
                        .prop("glowing", "bool", "Whether the entity has a glowing outline.",
                                Entity::isGlowing, (e2, v) -> e2.setGlowing(Values.truthy(v)))
                        .prop("gravity", "bool", "Whether gravity pulls the entity down.",
                                Entity::hasGravity, (e2, v) -> e2.setGravity(Values.truthy(v)))
                        .prop("silent", "bool", "Whether the entity makes no sounds.",
                                Entity::isSilent, (e2, v) -> e2.setSilent(Values.truthy(v)))
                        .prop("invulnerable", "bool", "Whether the entity cannot be hurt.",
                                Entity::isInvulnerable, (e2, v) -> e2.setInvulnerable(Values.truthy(v)))
                        .prop("fire_ticks", "number", "Ticks the entity keeps burning (0 is not on fire).",
                                Entity::getFireTicks, (e2, v) -> e2.setFireTicks(Values.integer(v)))
                        .prop("on_ground", "bool", "True if the entity is standing on a block.",
                                Entity::isOnGround)
                        .prop("passengers", "list", "Entities riding this one.", Entity::getPassengers)
                        .prop("vehicle", "entity", "What the entity is riding, or none.", Entity::getVehicle)
                        .method("push", "(x, y, z)", "Sets the entity's velocity, e.g. player.push(0, 1, 0) launches upwards.",
                                (e2, f, a) -> {
                                    // Replaces the velocity outright instead of adding to it, so
                                    // push(0, 1, 0) also stops any sideways motion; all three
                                    // arguments are required.
                                    e2.setVelocity(new Vector(Values.num(a[0]),
                                            Values.num(a[1]), Values.num(a[2])));
                                    return null;
                                })
                        .method("nearby", "(radius)", "Other entities within a radius.",
                                (e2, f, a) -> { double r = Values.num(a[0]);
                                    // The same radius goes on all three axes, so the search is a
                                    // box reaching r blocks each way from the entity, not a
                                    // sphere, and Bukkit leaves the entity itself out of the
                                    // result.
                                    return e2.getNearbyEntities(r, r, r); })
                        .method("ride", "(vehicle)", "Makes this entity ride another one.",
                                (e2, f, a) -> {
                                    // The vehicle must already be an entity value; names and
                                    // locations are refused.
                                    if (!(a[0] instanceof Entity v)) throw new FlintError("ride() needs an entity");
                                    // Returns addPassenger's boolean, so the script learns whether
                                    // mounting worked.
                                    return v.addPassenger(e2);
                                })
                        .method("eject", "()", "Throws off every passenger.",
                                (e2, f, a) -> e2.eject())
                        .method("tag", "(key)", "Custom data saved on the entity with set_tag, or none.",
                                (e2, f, a) -> readTag(e2.getPersistentDataContainer(), a[0]))
                        .method("set_tag", "(key, value)", "Saves custom data on the entity (text, number, list, map). none removes it. Survives restarts.",
                                (e2, f, a) -> { writeTag(e2.getPersistentDataContainer(), a[0], a[1]); return null; })
                        .method("run", "(function, ...args)",
                                "Runs a function on the thread that owns this entity. Needed on Folia when acting on a player from 'every' or from another player's event.",
                                (e2, f, a) -> {
                            // Only FnValue functions can be scheduled; any other first argument is
                            // a script error.
                            if (!(a[0] instanceof dev.flint.vm.FnValue fn))
                                throw new FlintError("run() needs a function defined with 'fn'");
                            // Everything after the function becomes its arguments:
                            // entity.run(greet, 1, 2) gives an args array of length 2.
                            Object[] args = java.util.Arrays.copyOfRange(a, 1, a.length);
                            // Arity is checked now, while the calling script is still running,
                            // because the function itself runs later and an error there could not
                            // reach the caller: with minArgs 1 and nParams 2, passing 0 or 3
                            // arguments fails here.
                            if (args.length < fn.chunk.minArgs || args.length > fn.chunk.nParams)
                                throw new FlintError(fn.name + "() was given " + args.length + " arguments");
                            // e.platform.later is given the entity and a delay of 0, and its task
                            // starts a new Fiber on the function's chunk in the caller's script,
                            // passing the entity and the copied arguments; run returns none at
                            // once without waiting for the function.
                            e.platform.later(e2, 0, () -> dev.flint.vm.Fiber.start(f.script, fn.chunk, e2, args));
                            return null;
                        }));

        /* LivingEntity — extends Entity */
        t.register("living", LivingEntity.class, "An entity with health.",
                b -> b
                        .prop("health", "number", "Current health (20 is ten hearts).",
                                LivingEntity::getHealth,
                                (l, v) -> l.setHealth(Math.max(0, Math.min(l.getMaxHealth(), Values.num(v)))))
                        .prop("max_health", "number", "Maximum health.",
                                LivingEntity::getMaxHealth)
                        .prop("is_dead", "bool", "True if dead.", LivingEntity::isDead)
                        .method("damage", "(amount)", "Deals damage.",
                                (l, f, a) -> { l.damage(Values.num(a[0])); return null; })
                        .method("heal", "([amount])", "Heals fully, or by an amount.",
                                (l, f, a) -> { double max = l.getMaxHealth();
                                    // With no argument health goes to the maximum; with one it is
                                    // added to current health and clamped between 0 and the
                                    // maximum, so heal(-5) at 3 health gives 0 and heal(10) at 15
                                    // of 20 gives 20.
                                    l.setHealth(a.length == 0 ? max
                                            : Math.max(0, Math.min(max, l.getHealth() + Values.num(a[0])))); return null; })
                        .method("kill", "()", "Kills the entity.",
                                (l, f, a) -> { l.setHealth(0); return null; })
                        .prop("ai", "bool", "Whether the mob moves and attacks on its own.",
                                LivingEntity::hasAI, (l, v) -> l.setAI(Values.truthy(v)))
                        .prop("target", "entity", "What a mob is attacking, or none.",
                                l -> l instanceof Mob m ? m.getTarget() : null,
                                (l, v) -> { if (l instanceof Mob m)
                                    m.setTarget(v instanceof LivingEntity x ? x : null); })
                        .method("effect", "(type, duration, [level])",
                                "Gives a potion effect, e.g. mob.effect(\"slowness\", 10 seconds, 2).",
                                (l, f, a) -> {
                                    // The duration is read in milliseconds and divided by 50,
                                    // since a game tick is 50 ms: 10 seconds is 10000 ms, so 200
                                    // ticks. Anything shorter than one tick still lasts 1 tick.
                                    int ticks = (int) Math.max(1, Values.millis(a[1]) / 50);
                                    // Scripts count levels from 1, and any level below 1 becomes
                                    // 1.
                                    int level = a.length > 2 ? Math.max(1, Values.integer(a[2])) : 1;
                                    // Bukkit amplifiers count from 0, hence level - 1: level 2
                                    // becomes amplifier 1.
                                    l.addPotionEffect(new PotionEffect(effect(a[0]), ticks, level - 1));
                                    return null;
                                })
                        .method("has_effect", "(type)", "True if the entity has that potion effect.",
                                (l, f, a) -> l.hasPotionEffect(effect(a[0])))
                        .method("clear_effects", "([type])", "Removes one potion effect, or all of them.",
                                (l, f, a) -> {
                                    // With a type only that effect is removed; with no argument,
                                    // or none, every active effect goes. The active effects are
                                    // copied into a new list first, so removing them does not
                                    // disturb the loop.
                                    if (a.length > 0 && a[0] != null)
                                        l.removePotionEffect(effect(a[0]));
                                    else for (PotionEffect pe : new java.util.ArrayList<>(l.getActivePotionEffects()))
                                        l.removePotionEffect(pe.getType());
                                    return null;
                                }));

        /* Player — extends LivingEntity */
        t.register("player", Player.class, "An online player.",
                b -> b
                        .prop("display_name", "text", "Display name.",
                                p -> plain(p.displayName()), (p, v) -> p.displayName(v == null ? null : e.component(v)))
                        .prop("food", "number", "Food level, 0 to 20.",
                                HumanEntity::getFoodLevel, (p, v) -> p.setFoodLevel(Values.integer(v)))
                        .prop("level", "number", "Experience level.",
                                Player::getLevel, (p, v) -> p.setLevel(Math.max(0, Values.integer(v))))
                        .prop("gamemode", "text", "survival, creative, adventure or spectator.",
                                HumanEntity::getGameMode, (p, v) -> {
                                    // The name is upper-cased to match the GameMode constants, so
                                    // creative works; an unknown name makes valueOf throw
                                    // IllegalArgumentException, which becomes a script error.
                                    try { p.setGameMode(GameMode.valueOf(
                                            Values.text(v).toUpperCase(Locale.ROOT))); }
                                    catch (IllegalArgumentException ex) {
                                        throw new FlintError("unknown gamemode '" + v + "'");
                                    }
                                })
                        .prop("flying", "bool", "Whether the player is flying.",
                                Player::isFlying, (p, v) -> p.setFlying(Values.truthy(v)))
                        .prop("can_fly", "bool", "Whether the player may fly.",
                                Player::getAllowFlight, (p, v) -> p.setAllowFlight(Values.truthy(v)))
                        .prop("sneaking", "bool", "Whether the player is sneaking.", Player::isSneaking)
                        .prop("op", "bool", "Whether the player is a server operator.", Player::isOp)
                        .prop("ping", "number", "Latency in milliseconds.", Player::getPing)
                        .prop("ip", "text", "IP address.",
                                p -> p.getAddress() == null ? null : p.getAddress().getAddress().getHostAddress())
                        .prop("locale", "text", "Client language, such as en_us.",
                                p -> p.locale().toString().toLowerCase(Locale.ROOT))
                        .prop("online", "bool", "False once the player has left.",
                                OfflinePlayer::isOnline)
                        .prop("saturation", "number",
                                "Hidden food reserve that is used up before the food bar.",
                                HumanEntity::getSaturation,
                                (p, v) -> p.setSaturation((float) Values.num(v)))
                        .prop("walk_speed", "number", "Walking speed; 0.2 is normal, 1 is the maximum.",
                                Player::getWalkSpeed,
                                (p, v) -> p.setWalkSpeed((float) Math.max(-1, Math.min(1, Values.num(v)))))
                        .prop("fly_speed", "number", "Flying speed; 0.1 is normal, 1 is the maximum.",
                                Player::getFlySpeed,
                                (p, v) -> p.setFlySpeed((float) Math.max(-1, Math.min(1, Values.num(v)))))
                        .prop("total_exp", "number", "All experience points the player has collected.",
                                Player::getTotalExperience,
                                (p, v) -> p.setTotalExperience(Math.max(0, Values.integer(v))))
                        .prop("brand", "text", "Client the player uses (vanilla, fabric...), if it said so.",
                                Player::getClientBrandName)
                        .prop("respawn_location", "location", "Where the player respawns (bed or anchor), or none.",
                                Player::getRespawnLocation,
                                (p, v) -> p.setRespawnLocation(v == null ? null : location(v), true))
                        .prop("compass_target", "location", "Where the player's compass points.",
                                Player::getCompassTarget, (p, v) -> p.setCompassTarget(location(v)))
                        .prop("exp", "number", "Progress to the next level, 0 to 1.",
                                Player::getExp,
                                (p, v) -> p.setExp((float) Math.max(0, Math.min(1, Values.num(v)))))
                        .prop("tab_name", "text", "Name shown in the player list.",
                                p -> plain(p.playerListName()),
                                (p, v) -> p.playerListName(v == null ? null : e.component(v)))
                        .prop("inventory", "inventory", "The player's inventory.",
                                HumanEntity::getInventory)
                        .prop("held_item", "item", "Item in the main hand (none if empty).",
                                p -> p.getInventory().getItemInMainHand().getType().isAir()
                                        ? null : p.getInventory().getItemInMainHand(),
                                (p, v) -> p.getInventory().setItemInMainHand(
                                        v == null ? null : item(v, 1)))
                        .method("kick", "([reason])", "Kicks the player.",
                                (p, f, a) -> { p.kick(a.length > 0 ? e.component(a[0])
                                        : Component.text("Kicked")); return null; })
                        .method("give", "(item, [amount])", "Gives an item (an item value or a type name such as \"diamond\").",
                                (p, f, a) -> {
                                    // The amount only matters for a type name; an item value keeps
                                    // its own amount.
                                    ItemStack stack = item(a[0], a.length > 1 ? Values.integer(a[1]) : 1);
                                    // An item value is cloned, so the script's stack and the one
                                    // placed in the inventory stay separate; whatever addItem
                                    // cannot fit is not reported back.
                                    p.getInventory().addItem(a[0] instanceof ItemStack
                                            ? stack.clone() : stack);
                                    return null;
                                })
                        .method("action_bar", "(message)", "Shows a message above the hotbar.",
                                (p, f, a) -> { p.sendActionBar(e.component(a[0])); return null; })
                        .method("title", "(title, [subtitle])", "Shows a big title.",
                                (p, f, a) -> {
                                    // A missing or none subtitle becomes an empty component, so
                                    // only the main title shows.
                                    p.showTitle(Title.title(e.component(a[0]),
                                            a.length > 1 && a[1] != null ? e.component(a[1])
                                                    : Component.empty()));
                                    return null;
                                })
                        .method("sound", "(name, [volume], [pitch])", "Plays a sound, e.g. \"entity.player.levelup\".",
                                (p, f, a) -> {
                                    // Plays at the player's own position and only for this player;
                                    // the name is lower-cased to match sound keys, and volume and
                                    // pitch default to 1.
                                    p.playSound(p.getLocation(),
                                            Values.text(a[0]).toLowerCase(Locale.ROOT),
                                            a.length > 1 ? (float) Values.num(a[1]) : 1f,
                                            a.length > 2 ? (float) Values.num(a[2]) : 1f);
                                    return null;
                                })
                        .method("command", "(command)", "Makes the player run a command (without the slash).",
                                (p, f, a) -> p.performCommand(Values.text(a[0])))
                        .method("open", "(inventory)", "Opens an inventory or a menu for the player.",
                                (p, f, a) -> {
                                    // Menus are tested first and open through their own open
                                    // method; a plain inventory opens directly, and anything else
                                    // is an error.
                                    if (a[0] instanceof PaperMenus.Menu m) m.open(p);
                                    else if (a[0] instanceof Inventory inv) p.openInventory(inv);
                                    else throw new FlintError("open() needs an inventory or a menu");
                                    return null;
                                })
                        .method("close_inventory", "()", "Closes whatever inventory the player has open.",
                                (p, f, a) -> { p.closeInventory(); return null; })
                        .method("effect", "(type, duration, [level])",
                                "Gives a potion effect, e.g. player.effect(\"speed\", 30 seconds, 2).",
                                (p, f, a) -> {
                                    // The same tick conversion as the living type's effect: 30
                                    // seconds is 30000 ms, which gives 600 ticks.
                                    int ticks = (int) Math.max(1, Values.millis(a[1]) / 50);
                                    int level = a.length > 2 ? Math.max(1, Values.integer(a[2])) : 1;
                                    // Level 2 becomes amplifier 1, as for living entities.
                                    p.addPotionEffect(new PotionEffect(effect(a[0]), ticks, level - 1));
                                    return null;
                                })
                        .method("has_effect", "(type)", "True if the player has that potion effect.",
                                (p, f, a) -> p.hasPotionEffect(effect(a[0])))
                        .method("clear_effects", "([type])", "Removes one potion effect, or all of them.",
                                (p, f, a) -> {
                                    // As for living entities: one named effect is removed, or
                                    // every active one from a copied list.
                                    if (a.length > 0 && a[0] != null)
                                        p.removePotionEffect(effect(a[0]));
                                    else for (PotionEffect pe : new java.util.ArrayList<>(p.getActivePotionEffects()))
                                        p.removePotionEffect(pe.getType());
                                    return null;
                                })
                        .method("clear_title", "()", "Removes the title from the player's screen.",
                                (p, f, a) -> { p.clearTitle(); return null; })
                        .method("hide_from", "(other)", "Makes this player invisible to another player (vanish).",
                                (p, f, a) -> {
                                    // hidePlayer is called on the other player, so only that
                                    // viewer stops seeing this player; the plugin is passed
                                    // because Bukkit records hides per plugin.
                                    if (!(a[0] instanceof Player other)) throw new FlintError("hide_from() needs a player");
                                    other.hidePlayer(plugin, p); return null;
                                })
                        .method("show_to", "(other)", "Makes this player visible to another player again.",
                                (p, f, a) -> {
                                    // showPlayer removes only the hide made through this plugin.
                                    if (!(a[0] instanceof Player other)) throw new FlintError("show_to() needs a player");
                                    other.showPlayer(plugin, p); return null;
                                })
                        .method("can_see", "(other)", "True if this player can see the other player.",
                                (p, f, a) -> a[0] instanceof Player other && p.canSee(other))
                        .method("item_cooldown", "(type, duration)",
                                "Greys out an item type in the hotbar for a while, like ender pearls.",
                                (p, f, a) -> { p.setCooldown(material(a[0]),
                                        (int) Math.max(0, Values.millis(a[1]) / 50)); return null; }));

        /* Location */
        t.register("location", Location.class, "A position in a world.",
                b -> b
                        .prop("x", "number", "X coordinate.", Location::getX)
                        .prop("y", "number", "Y coordinate.", Location::getY)
                        .prop("z", "number", "Z coordinate.", Location::getZ)
                        .prop("yaw", "number", "Horizontal rotation.", Location::getYaw)
                        .prop("pitch", "number", "Vertical rotation.", Location::getPitch)
                        .prop("world", "world", "The world.", Location::getWorld)
                        .prop("block", "block", "The block at this position.", Location::getBlock)
                        .method("add", "(x, y, z)", "A new location moved by the given amounts.",
                                (l, f, a) -> l.clone().add(Values.num(a[0]), Values.num(a[1]),
                                        Values.num(a[2])))
                        .prop("highest", "block", "The highest solid block in this column.",
                                l -> l.getWorld().getHighestBlockAt(l))
                        .prop("center", "location", "The middle of the block this location is in.",
                                Location::toCenterLocation)
                        .method("within", "(corner1, corner2)",
                                "True if the location is inside the box between two corners. A simple region check.",
                                (l, f, a) -> {
                            // The box is half-open on the high side: each maximum gets +1, so a
                            // location anywhere inside the far corner's block still counts. For
                            // example, corners at x 0 and x 10 accept x from 0 up to, but not
                            // including, 11.
                            Location c1 = location(a[0]), c2 = location(a[1]);
                            // Only the first corner's world is compared with this location's
                            // world.
                            if (c1.getWorld() != l.getWorld()) return false;
                            // Corners may come in either order, since each axis tests against the
                            // smaller and the larger of the two values.
                            return l.getX() >= Math.min(c1.getX(), c2.getX())
                                    && l.getX() < Math.max(c1.getX(), c2.getX()) + 1
                                    && l.getY() >= Math.min(c1.getY(), c2.getY())
                                    && l.getY() < Math.max(c1.getY(), c2.getY()) + 1
                                    && l.getZ() >= Math.min(c1.getZ(), c2.getZ())
                                    && l.getZ() < Math.max(c1.getZ(), c2.getZ()) + 1;
                        })
                        .method("nearby", "(radius)", "Entities within a radius of this location.",
                                (l, f, a) -> {
                                    // The same box search as the entity nearby method, reaching r
                                    // blocks each way from the location.
                                    double r = Values.num(a[0]);
                                    return l.getNearbyEntities(r, r, r);
                                })
                        .method("distance", "(other)", "Distance to another location in the same world.",
                                (l, f, a) -> {
                                    // The other value may also be an entity or a block, converted
                                    // by location().
                                    Location o = location(a[0]);
                                    // Bukkit's distance throws for locations in different worlds,
                                    // so this check reports a clearer script error first.
                                    if (o.getWorld() != l.getWorld())
                                        throw new FlintError("distance() needs two locations in the same world");
                                    // Straight-line distance in blocks: from 0, 0, 0 to 3, 4, 0
                                    // gives 5.
                                    return l.distance(o);
                                }));

        /* World */
        t.register("world", World.class, "A world (dimension).",
                b -> b
                        .prop("name", "text", "Name of the world.", World::getName)
                        .prop("players", "list", "Players in this world.", World::getPlayers)
                        .prop("time", "number", "Time of day in ticks (0 to 24000).",
                                World::getTime, (w, v) -> w.setTime((long) Values.num(v)))
                        .prop("storming", "bool", "Whether it is raining.",
                                World::hasStorm, (w, v) -> w.setStorm(Values.truthy(v)))
                        .prop("spawn", "location", "Spawn location. Assign a location to move it.",
                                World::getSpawnLocation,
                                (w, v) -> w.setSpawnLocation(location(v)))
                        .prop("entities", "list", "Every loaded entity in the world.",
                                World::getEntities)
                        .prop("seed", "text", "The world seed.", w -> String.valueOf(w.getSeed()))
                        .prop("difficulty", "text", "peaceful, easy, normal or hard.",
                                World::getDifficulty, (w, v) -> {
                                    // Difficulty names are upper-cased for the enum, so hard
                                    // becomes HARD; an unknown name is reported with the value
                                    // given.
                                    try { w.setDifficulty(Difficulty.valueOf(
                                            Values.text(v).toUpperCase(Locale.ROOT))); }
                                    catch (IllegalArgumentException ex) {
                                        throw new FlintError("unknown difficulty '" + v + "'");
                                    }
                                })
                        .prop("pvp", "bool", "Whether players can hurt each other.",
                                World::getPVP, (w, v) -> w.setPVP(Values.truthy(v)))
                        .method("highest", "(x, z)", "The highest solid block at the coordinates.",
                                (w, f, a) -> w.getHighestBlockAt(Values.integer(a[0]), Values.integer(a[1])))
                        .method("blocks", "(corner1, corner2)",
                                "Every block in the box between two corners (at most 100000).",
                                (w, f, a) -> {
                            // Either corner may be an entity or a block, and only their whole
                            // block coordinates are used.
                            Location c1 = location(a[0]), c2 = location(a[1]);
                            // Each axis is sorted so x1 is at most x2, and likewise for y and z,
                            // whatever order the corners came in.
                            int x1 = Math.min(c1.getBlockX(), c2.getBlockX()), x2 = Math.max(c1.getBlockX(), c2.getBlockX());
                            int y1 = Math.min(c1.getBlockY(), c2.getBlockY()), y2 = Math.max(c1.getBlockY(), c2.getBlockY());
                            int z1 = Math.min(c1.getBlockZ(), c2.getBlockZ()), z2 = Math.max(c1.getBlockZ(), c2.getBlockZ());
                            // The count is computed as a long so a huge box cannot wrap around:
                            // corners 0 and 99 on every axis give 100 * 100 * 100 = 1000000
                            // blocks, over the limit.
                            long count = (long) (x2 - x1 + 1) * (y2 - y1 + 1) * (z2 - z1 + 1);
                            // The limit is checked before any block is fetched or the list
                            // created, which also keeps the int cast on the next line in range.
                            if (count > 100_000) throw new FlintError("that box has " + count + " blocks; the limit is 100000");
                            // The list is sized to the exact number of blocks it will hold.
                            List<Object> out = new java.util.ArrayList<>((int) count);
                            // x is the outer loop, then y, then z, so neighbouring entries in the
                            // list step along z first.
                            for (int x = x1; x <= x2; x++)
                                for (int y = y1; y <= y2; y++)
                                    for (int z = z1; z <= z2; z++)
                                        out.add(w.getBlockAt(x, y, z));
                            return out;
                        })
                        .method("gamerule", "(name, [value])",
                                "Reads a game rule, or sets it when a value is given: world.gamerule(\"keepInventory\", true).",
                                (w, f, a) -> {
                                    // GameRule is generic over its value type; the raw type lets
                                    // one variable hold both boolean and integer rules.
                                    @SuppressWarnings("rawtypes")
                                    org.bukkit.GameRule rule = org.bukkit.GameRule.getByName(Values.text(a[0]));
                                    // getByName needs the exact game rule name, so the message
                                    // tells scripts to write names like keepInventory.
                                    if (rule == null)
                                        throw new FlintError("unknown game rule '" + a[0] + "' (they are written like keepInventory)");
                                    // A second argument turns the read into a write; a rule whose
                                    // value type is not Boolean is set as an integer.
                                    if (a.length > 1) {
                                        if (rule.getType() == Boolean.class) w.setGameRule(rule, Values.truthy(a[1]));
                                        else w.setGameRule(rule, Values.integer(a[1]));
                                    }
                                    // The current value is returned after any change, so a set
                                    // also reports the value now in force.
                                    return w.getGameRuleValue(rule);
                                })
                        .method("block", "(x, y, z)", "The block at the coordinates.",
                                (w, f, a) -> w.getBlockAt(Values.integer(a[0]),
                                        Values.integer(a[1]), Values.integer(a[2])))
                        .method("location", "(x, y, z, [yaw], [pitch])", "A location in this world.",
                                (w, f, a) -> new Location(w, Values.num(a[0]), Values.num(a[1]),
                                        Values.num(a[2]),
                                        a.length > 3 ? (float) Values.num(a[3]) : 0f,
                                        a.length > 4 ? (float) Values.num(a[4]) : 0f))
                        .method("particle", "(type, location, [count], [spread])",
                                "Shows particles, e.g. world.particle(\"flame\", player.location, 20, 0.5).",
                                (w, f, a) -> {
                                    // Particle names are upper-cased for the enum lookup, so flame
                                    // becomes FLAME.
                                    Particle particle;
                                    try {
                                        particle = Particle.valueOf(Values.text(a[0]).toUpperCase(Locale.ROOT));
                                    } catch (IllegalArgumentException ex) {
                                        throw new FlintError("unknown particle '" + a[0] + "' (examples: flame, heart, cloud, end_rod)");
                                    }
                                    // A particle whose data type is not Void needs extra data,
                                    // such as a colour or a block, which this method has no
                                    // argument for, so it is refused before spawning.
                                    if (particle.getDataType() != Void.class)
                                        throw new FlintError("particle '" + a[0] + "' needs extra data and is not supported");
                                    // Spread defaults to 0.25 on every axis and the count to 1,
                                    // with counts below 1 raised to 1; the final 0 is
                                    // spawnParticle's extra value, which for many particles is
                                    // their speed.
                                    double spread = a.length > 3 ? Values.num(a[3]) : 0.25;
                                    w.spawnParticle(particle, location(a[1]),
                                            a.length > 2 ? Math.max(1, Values.integer(a[2])) : 1,
                                            spread, spread, spread, 0);
                                    return null;
                                })
                        .method("sound", "(location, name, [volume], [pitch])", "Plays a sound everyone nearby can hear.",
                                (w, f, a) -> {
                                    // Unlike the player's sound method, this plays at a location
                                    // for everyone in hearing range, and the location comes first
                                    // in the arguments.
                                    w.playSound(location(a[0]), Values.text(a[1]).toLowerCase(Locale.ROOT),
                                            a.length > 2 ? (float) Values.num(a[2]) : 1f,
                                            a.length > 3 ? (float) Values.num(a[3]) : 1f);
                                    return null;
                                })
                        .method("lightning", "(location, [harmless])",
                                "Strikes lightning. Harmless (the default) is only the effect.",
                                (w, f, a) -> {
                                    // Damaging lightning needs an explicit falsy second argument;
                                    // with one argument, or a truthy second one, only the visual
                                    // effect strikes.
                                    if (a.length >= 2 && !Values.truthy(a[1])) w.strikeLightning(location(a[0]));
                                    else w.strikeLightningEffect(location(a[0]));
                                    return null;
                                })
                        .method("explode", "(location, power, [break_blocks], [fire])",
                                "Creates an explosion (TNT is power 4). Blocks are safe unless break_blocks is true.",
                                (w, f, a) -> w.createExplosion(location(a[0]), (float) Values.num(a[1]),
                                        a.length > 3 && Values.truthy(a[3]), a.length > 2 && Values.truthy(a[2])))
                        .method("drop", "(location, item, [amount])",
                                "Drops an item on the ground and returns the item entity.",
                                (w, f, a) -> {
                                    // The same item handling as give: the amount applies only to a
                                    // type name.
                                    ItemStack stack = item(a[1], a.length > 2 ? Values.integer(a[2]) : 1);
                                    // An item value is cloned so the dropped entity holds its own
                                    // stack; dropItemNaturally adds a small random offset to where
                                    // it lands, and the new item entity is returned to the script.
                                    return w.dropItemNaturally(location(a[0]), a[1] instanceof ItemStack ? stack.clone() : stack);
                                }));

        /* Block */
        t.register("block", Block.class, "A block in a world.",
                b -> b
                        .prop("type", "text", "Block type, such as stone. Assign a type name to change the block.",
                                Block::getType, (bl, v) -> {
                                    // The new type may be a name, an item or a block, but it must
                                    // be a material that can be placed as a block.
                                    Material m = material(v);
                                    if (!m.isBlock()) throw new FlintError("'" + v + "' is not a block");
                                    // setType with only a material also applies block physics, so
                                    // neighbours update as they would for a normal change.
                                    bl.setType(m);
                                })
                        .prop("x", "number", "X coordinate.", Block::getX)
                        .prop("y", "number", "Y coordinate.", Block::getY)
                        .prop("z", "number", "Z coordinate.", Block::getZ)
                        .prop("location", "location", "Location of the block.", Block::getLocation)
                        .prop("world", "world", "The world.", Block::getWorld)
                        .prop("light", "number", "Light level at the block, 0 to 15.", Block::getLightLevel)
                        .prop("power", "number", "Redstone power reaching the block, 0 to 15.", Block::getBlockPower)
                        .prop("is_air", "bool", "True for air.", b2 -> b2.getType().isAir())
                        .prop("is_solid", "bool", "True if entities cannot walk through it.",
                                b2 -> b2.getType().isSolid())
                        .prop("is_liquid", "bool", "True for water and lava.", Block::isLiquid)
                        .prop("biome", "text", "Biome at the block, such as plains.",
                                b2 -> b2.getBiome().getKey().getKey())
                        .prop("data", "text", "Full block state, e.g. minecraft:oak_stairs[facing=north]. Assign to change it.",
                                b2 -> b2.getBlockData().getAsString(), (b2, v) -> {
                                    // Bukkit parses the text as a full block state, in the same
                                    // form the data getter returns, so a value read from one block
                                    // can be written to another.
                                    try { b2.setBlockData(Bukkit.createBlockData(Values.text(v))); }
                                    catch (IllegalArgumentException ex) {
                                        // A string Bukkit cannot parse throws
                                        // IllegalArgumentException, reported with the text given.
                                        throw new FlintError("invalid block data '" + v + "'");
                                    }
                                })
                        .method("relative", "(x, y, z)",
                                "The block that many steps away, e.g. block.relative(0, 1, 0) is the one above.",
                                (bl, f, a) -> bl.getRelative(Values.integer(a[0]),
                                        Values.integer(a[1]), Values.integer(a[2])))
                        .method("destroy", "()", "Breaks the block and drops its items.",
                                (bl, f, a) -> bl.breakNaturally()));

        /* ItemStack */
        t.register("item", ItemStack.class, "A stack of items.",
                b -> b
                        .prop("type", "text", "Item type, such as diamond_sword.", ItemStack::getType)
                        .prop("amount", "number", "Number of items in the stack.",
                                ItemStack::getAmount, (i, v) -> i.setAmount(Values.integer(v)))
                        .prop("name", "text", "Custom name (none if not renamed).",
                                i -> { ItemMeta m = i.getItemMeta();
                                    // An item with no meta, or one that has not been renamed,
                                    // gives none rather than the default item name.
                                    return m != null && m.hasDisplayName() ? plain(m.displayName()) : null; },
                                (i, v) -> i.editMeta(m -> m.displayName(
                                        v == null ? null : upright(e.component(v)))))
                        .prop("lore", "list", "Lore lines.",
                                i -> { ItemMeta m = i.getItemMeta();
                                    // A list is returned even when there is no lore, empty in that
                                    // case, so scripts can loop over it without checking for none.
                                    List<String> out = new java.util.ArrayList<>();
                                    // Each lore line is flattened to plain text, dropping its
                                    // colours.
                                    if (m != null && m.lore() != null)
                                        for (Component c : m.lore()) out.add(plain(c));
                                    return out; },
                                (i, v) -> i.editMeta(m -> {
                                    // Assigning none removes the lore completely.
                                    if (v == null) { m.lore(null); return; }
                                    // Builds the new lore lines from scratch, so assigning
                                    // replaces any earlier lore rather than adding to it.
                                    List<Component> lines = new java.util.ArrayList<>();
                                    // A collection gives one line per element, and any other value
                                    // becomes a single line, so lore = "Sharp" works like lore =
                                    // ["Sharp"].
                                    for (Object line : (v instanceof java.util.Collection<?> c) ? c.toArray() : new Object[]{v})
                                        lines.add(upright(e.component(line)));
                                    // Each line was made upright, so the lore shows without
                                    // Minecraft's default italics.
                                    m.lore(lines);
                                }))
                        .prop("glow", "bool", "Enchantment shine without an enchantment. Handy for selected menu buttons.",
                                i -> i.getItemMeta() != null && i.getItemMeta().hasEnchantmentGlintOverride()
                                        && i.getItemMeta().getEnchantmentGlintOverride(),
                                (i, v) -> i.editMeta(m -> m.setEnchantmentGlintOverride(Values.truthy(v) ? Boolean.TRUE : null)))
                        .prop("unbreakable", "bool", "Whether the item never loses durability.",
                                i -> i.getItemMeta() != null && i.getItemMeta().isUnbreakable(),
                                (i, v) -> i.editMeta(m -> m.setUnbreakable(Values.truthy(v))))
                        .prop("enchantments", "map", "Enchantments on the item as a map of name to level.",
                                i -> { java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
                                    // Keys are the enchantment's key without its namespace and
                                    // levels are stored as doubles, so sharpness at level 3
                                    // becomes the entry sharpness with 3.0.
                                    i.getEnchantments().forEach((en, level) ->
                                            out.put(en.getKey().getKey(), (double) level));
                                    return out; })
                        .prop("damage", "number", "How worn a tool is (0 is new).",
                                i -> { ItemMeta meta = i.getItemMeta();
                                    // Items with no meta, or meta that does not record damage,
                                    // report 0.
                                    return meta instanceof org.bukkit.inventory.meta.Damageable d
                                            ? d.getDamage() : 0; },
                                (i, v) -> i.editMeta(org.bukkit.inventory.meta.Damageable.class,
                                        d -> d.setDamage(Math.max(0, Values.integer(v)))))
                        .prop("max_stack", "number", "How many fit in one stack.",
                                ItemStack::getMaxStackSize)
                        .prop("model", "number", "Custom model number for resource packs (none if unset).",
                                i -> i.getItemMeta() != null && i.getItemMeta().hasCustomModelData()
                                        ? i.getItemMeta().getCustomModelData() : null,
                                (i, v) -> i.editMeta(m -> m.setCustomModelData(
                                        v == null ? null : Values.integer(v))))
                        .method("tag", "(key)", "Custom data saved on the item with set_tag, or none. Use it to recognise your own items.",
                                (i, f, a) -> i.getItemMeta() == null ? null
                                        : readTag(i.getItemMeta().getPersistentDataContainer(), a[0]))
                        .method("set_tag", "(key, value)", "Saves custom data on the item (text, number, list, map). none removes it. Returns the item.",
                                (i, f, a) -> { i.editMeta(m -> writeTag(m.getPersistentDataContainer(), a[0], a[1])); return i; })
                        .method("hide_details", "()", "Hides enchantments, attributes and other extra tooltip lines. Returns the item.",
                                (i, f, a) -> { i.editMeta(m -> m.addItemFlags(ItemFlag.values())); return i; })
                        .method("is_similar", "(other)", "True if both are the same kind of item with the same name, lore and tags (amount is ignored).",
                                (i, f, a) -> a[0] instanceof ItemStack other && i.isSimilar(other))
                        .method("enchant", "(type, [level])",
                                "Adds an enchantment, e.g. item.enchant(\"sharpness\", 3). Returns the item.",
                                (i, f, a) -> {
                                    i.addUnsafeEnchantment(enchantment(a[0]),
                                            a.length > 1 ? Math.max(1, Values.integer(a[1])) : 1);
                                    return i;
                                })
                        .method("copy", "()", "A separate copy of the stack.",
                                (i, f, a) -> i.clone()));

        /* Inventory */
        t.register("inventory", Inventory.class, "An inventory: a player's, a chest's or a custom menu.",
                b -> b
                        .prop("size", "number", "Number of slots.", Inventory::getSize)
                        .method("add", "(item, [amount])", "Adds an item to the first free slot.",
                                (inv, f, a) -> {
                                    // A type name gets the given amount; an item value keeps its
                                    // own amount and is cloned before it goes in.
                                    ItemStack stack = item(a[0], a.length > 1 ? Values.integer(a[1]) : 1);
                                    // Whatever addItem cannot place in the inventory is not
                                    // reported back to the script.
                                    inv.addItem(a[0] instanceof ItemStack ? stack.clone() : stack);
                                    return null;
                                })
                        .method("remove", "(item, [amount])", "Removes items of a type.",
                                (inv, f, a) -> {
                                    // A new stack of the material, with the requested amount or 1,
                                    // is what removeItem is asked to take out; the script gets
                                    // none back.
                                    inv.removeItem(new ItemStack(material(a[0]),
                                            a.length > 1 ? Values.integer(a[1]) : 1));
                                    return null;
                                })
                        .method("get", "(slot)", "The item in a slot, or none.",
                                (inv, f, a) -> { ItemStack i = inv.getItem(Values.integer(a[0]));
                                    // An empty slot can come back as null or as an air stack, and
                                    // both give none.
                                    return i == null || i.getType().isAir() ? null : i; })
                        .method("set", "(slot, item)", "Puts an item in a slot (none empties it).",
                                (inv, f, a) -> { inv.setItem(Values.integer(a[0]),
                                        a[1] == null ? null : item(a[1], 1)); return null; })
                        .method("contains", "(type, [amount])", "True if the inventory has at least that many of a type.",
                                (inv, f, a) -> inv.contains(material(a[0]),
                                        a.length > 1 ? Values.integer(a[1]) : 1))
                        .method("count", "(type)", "How many items of a type are in the inventory.",
                                (inv, f, a) -> {
                                    // Walks every slot and adds up the amounts of stacks whose
                                    // material matches, skipping empty slots; names and tags are
                                    // not compared, so renamed diamonds still count as diamonds.
                                    Material m = material(a[0]);
                                    int n = 0;
                                    for (ItemStack i : inv.getContents())
                                        if (i != null && i.getType() == m) n += i.getAmount();
                                    return n;
                                })
                        .method("clear", "()", "Empties the inventory.",
                                (inv, f, a) -> { inv.clear(); return null; }));

        /* ---- modules ---- */
        e.modules.register("players", "Find online players.", PlayersModule::new);
        e.modules.register("worlds", "Worlds and locations.", WorldsModule::new);
        e.modules.register("entities", "Spawn and find entities.", EntitiesModule::new);
        e.modules.register("items", "Create items.", ItemsModule::new);
        // Modules are registered as factories rather than instances; the inventories and server
        // modules need the engine, so their factories capture e, while the others take no
        // arguments.
        e.modules.register("inventories", "Create custom inventories (menus).", () -> new InventoriesModule(e));
        // The remaining registrations are done by PaperMenus, PaperHud and PaperExtras, each given
        // the same engine and plugin.
        PaperMenus.register(e, plugin);
        PaperHud.register(e, plugin);
        PaperExtras.register(e, plugin);
        e.modules.register("server", "The server itself: console commands, version, TPS.", () -> new ServerModule(e));
    }

    // ---- modules ------------------------------------------------------------------

    static final class PlayersModule extends dev.flint.engine.FlintModule {
        /**
         * Each fn call adds one named script function, with a signature string, help text and a
         * body that takes f and the argument array.
         */
        PlayersModule() {
            super("players");
            // Returns the online players collection exactly as Bukkit supplies it.
            fn("all", "()", "List of all online players.", (f, a) -> Bukkit.getOnlinePlayers());
            fn("count", "()", "Number of online players.", (f, a) -> Bukkit.getOnlinePlayers().size());
            // getPlayerExact matches the whole name, ignoring case, and gives null, so none, for
            // anyone offline or not matching.
            fn("find", "(name)", "The online player with that name, or none.",
                    (f, a) -> Bukkit.getPlayerExact(Values.text(a[0])));
            fn("offline", "(name)", "A player by name, online or not. Has name, uuid, has_played, last_seen, banned, ban()...",
                    (f, a) -> { String name = Values.text(a[0]);
                        // Looking up a player by name can need a profile request that blocks, so
                        // the lookup runs through f.await rather than directly in the body.
                        return f.await(() -> Bukkit.getOfflinePlayer(name)); });
            fn("by_uuid", "(uuid)", "The online player with that unique id, or none.",
                    (f, a) -> {
                        // A malformed id makes UUID.fromString throw IllegalArgumentException,
                        // which gives none instead of an error; a valid id of someone offline also
                        // gives none.
                        try { return Bukkit.getPlayer(java.util.UUID.fromString(Values.text(a[0]))); }
                        catch (IllegalArgumentException ex) { return null; }
                    });
        }
    }

    /**
     * Script module named worlds: lists and finds loaded worlds and builds locations in them.
     */
    static final class WorldsModule extends dev.flint.engine.FlintModule {
        WorldsModule() {
            super("worlds");
            fn("all", "()", "List of loaded worlds.", (f, a) -> Bukkit.getWorlds());
            fn("get", "(name)", "The world with that name, or none.",
                    (f, a) -> Bukkit.getWorld(Values.text(a[0])));
            // The first world in Bukkit's list is the server's main world.
            fn("main", "()", "The main (first) world.", (f, a) -> Bukkit.getWorlds().get(0));
            fn("location", "(world, x, y, z, [yaw], [pitch])",
                    "Creates a location. The world can be a world or its name.", (f, a) -> {
                // The world argument may be a world value or a name, and a name is looked up among
                // the loaded worlds.
                World w = a[0] instanceof World x ? x : Bukkit.getWorld(Values.text(a[0]));
                if (w == null) throw new FlintError("unknown world '" + a[0] + "'");
                // Yaw and pitch default to 0 when they are left out.
                return new Location(w, Values.num(a[1]), Values.num(a[2]), Values.num(a[3]),
                        a.length > 4 ? (float) Values.num(a[4]) : 0f,
                        a.length > 5 ? (float) Values.num(a[5]) : 0f);
            });
        }
    }

    /**
     * Script module named entities: spawns entities and finds those near a point.
     */
    static final class EntitiesModule extends dev.flint.engine.FlintModule {
        EntitiesModule() {
            super("entities");
            fn("spawn", "(location, type)", "Spawns an entity such as \"zombie\" and returns it.", (f, a) -> {
                // The location argument may also be an entity or a block.
                Location l = location(a[0]);
                EntityType type;
                // The type name is upper-cased to match the EntityType constants, so zombie
                // becomes ZOMBIE; an unknown name is reported with the value given.
                try { type = EntityType.valueOf(Values.text(a[1]).toUpperCase(Locale.ROOT)); }
                catch (IllegalArgumentException ex) {
                    throw new FlintError("unknown entity type '" + a[1] + "'");
                }
                // Some types in the enum, such as players, cannot be spawned this way, and they
                // are refused before the world is asked.
                if (!type.isSpawnable())
                    throw new FlintError("'" + a[1] + "' cannot be spawned");
                // Spawns in the location's own world and returns the new entity.
                return l.getWorld().spawnEntity(l, type);
            });
            fn("near", "(location, radius)", "Entities within a radius of a location.", (f, a) -> {
                // The same box search as the nearby methods, reaching r blocks each way from the
                // point.
                double r = Values.num(a[1]);
                return location(a[0]).getNearbyEntities(r, r, r);
            });
        }
    }

    /**
     * Script module named items: creates item stacks and player heads and checks type names.
     */
    static final class ItemsModule extends dev.flint.engine.FlintModule {
        ItemsModule() {
            super("items");
            fn("of", "(type, [amount], [name])", "Creates an item stack, e.g. items.of(\"diamond\", 3).", (f, a) -> {
                // The type goes through Values.text before item(), so item() looks it up by name
                // and builds a new stack with the given amount.
                ItemStack i = item(Values.text(a[0]), a.length > 1 ? Values.integer(a[1]) : 1);
                // The optional name is made upright so it shows without the default italics.
                if (a.length > 2 && a[2] != null)
                    i.editMeta(m -> m.displayName(upright(f.engine.component(a[2]))));
                return i;
            });
            fn("head", "(owner, [name])", "A player head showing the skin of a player (or of a player name).", (f, a) -> {
                // A single player head whose skull meta is then edited in place.
                ItemStack i = new ItemStack(Material.PLAYER_HEAD);
                i.editMeta(org.bukkit.inventory.meta.SkullMeta.class, m -> {
                    // An online player value gives that player's own profile, skin included; any
                    // other value is used as a name to create a profile.
                    if (a[0] instanceof Player p) m.setPlayerProfile(p.getPlayerProfile());
                    else m.setPlayerProfile(Bukkit.createProfile(Values.text(a[0])));
                    // The optional display name is made upright, as for items.of.
                    if (a.length > 1 && a[1] != null) m.displayName(upright(f.engine.component(a[1])));
                });
                return i;
            });
            // Uses the same name matching as material() but answers true or false instead of
            // throwing.
            fn("exists", "(type)", "True if the name is a known item or block type.",
                    (f, a) -> Material.matchMaterial(Values.text(a[0])) != null);
        }
    }

    static final class InventoriesModule extends dev.flint.engine.FlintModule {
        /**
         * Takes the engine so menu titles can be turned into components.
         */
        InventoriesModule(Flint e) {
            super("inventories");
            fn("create", "(title, [rows])", "Creates a chest-style menu with 1 to 6 rows. Open it with player.open(menu).",
                    (f, a) -> {
                // Rows default to 3 and must be from 1 to 6; each row holds 9 slots, so 3 rows
                // give 27 slots.
                int rows = a.length > 1 ? Values.integer(a[1]) : 3;
                if (rows < 1 || rows > 6) throw new FlintError("an inventory has 1 to 6 rows");
                // A null holder means the inventory belongs to no block or entity.
                return Bukkit.createInventory(null, rows * 9, e.component(a[0]));
            });
        }
    }

    static final class ServerModule extends dev.flint.engine.FlintModule {
        ServerModule(Flint e) {
            super("server");
            fn("command", "(command)", "Runs a command as the console (without the slash).", (f, a) -> {
                // The command text is read now, while the script's arguments are at hand.
                String cmd = Values.text(a[0]);
                // Dispatch is passed to e.platform.later with no entity and a delay of 0, so the
                // script call returns none before the command runs and never sees
                // dispatchCommand's result.
                e.platform.later(null, 0, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd));
                return null;
            });
            fn("version", "()", "Minecraft version of the server.", (f, a) -> Bukkit.getMinecraftVersion());
            // The server list message is flattened to plain text, dropping its colours.
            fn("motd", "()", "The message shown in the server list.", (f, a) -> plain(Bukkit.motd()));
            // Bukkit looks the plugin up by name; a plugin that is installed but disabled gives
            // false.
            fn("has_plugin", "(name)", "True if a plugin with that name is installed and enabled.",
                    (f, a) -> Bukkit.getPluginManager().isPluginEnabled(Values.text(a[0])));
            // Builds a new list holding only enabled plugins, in the order the plugin manager
            // returns them.
            fn("plugins", "()", "Names of the enabled plugins.", (f, a) -> {
                List<String> out = new java.util.ArrayList<>();
                for (org.bukkit.plugin.Plugin pl : Bukkit.getPluginManager().getPlugins())
                    if (pl.isEnabled()) out.add(pl.getName());
                return out;
            });
            fn("whitelist", "([enabled])", "Whether the whitelist is on; pass true or false to switch it.",
                    (f, a) -> {
                        // With true or false the whitelist is switched first; with no argument, or
                        // none, it is only read, and either way the state now in force is
                        // returned.
                        if (a.length > 0 && a[0] != null) Bukkit.setWhitelist(Values.truthy(a[0]));
                        return Bukkit.hasWhitelist();
                    });
            fn("max_players", "()", "Maximum number of players.", (f, a) -> Bukkit.getMaxPlayers());
            fn("tps", "()", "Ticks per second over the last minute (20 is perfect). Not available on Folia.",
                    (f, a) -> {
                        // Bukkit gives three averages, and index 0 is the one-minute one; a server
                        // that does not support the call throws UnsupportedOperationException,
                        // which gives none.
                        try { return Bukkit.getTPS()[0]; } catch (UnsupportedOperationException ex) { return null; }
                    });
        }
    }
}

package dev.flint.stub;

import static dev.flint.stub.ScriptsTest.has;
import static dev.flint.stub.ScriptsTest.lacks;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The modules that need a server, used from scripts on the stand-in server. */
class GameModulesTest {
    @TempDir Path dir;

    @Test void bossbars() throws Exception {
        String out = Host.run(dir, """
                import bossbars
                import java
                bar = bossbars.create("Raid", 0.5, "red")
                command show():
                    bar.show(sender)
                command done():
                    bar.progress = 1
                    wait 2 ticks
                    bar.hide(sender)
                command lost():
                    bossbars.create("Lost").show(sender)
                    java.type("java.lang.System").gc()
                """, "join Alex", "Alex: /show", "Alex: /done", "sleep 0.3", "Alex: /lost", "sleep 0.1", "flint reload",
                "sleep 0.1");
        has(out, "[Alex] boss bar: Raid (50%)", "[Alex] boss bar: Raid (100%)", "[Alex] boss bars removed");
        // A bar the script no longer refers to is still hidden by the reload.
        has(out.substring(out.indexOf("[Alex] boss bar: Lost (100%)")), "[Alex] boss bars removed");
    }

    @Test void network() throws Exception {
        String out = Host.run(dir, """
                import network
                on network.message "chat":
                    broadcast "{source} says {data.text}"
                command ping():
                    network.send("all", "chat", {text: "hi"})
                """, "packet lobby chat {\"text\":\"lost\"}", "join Alex", "Alex: /ping",
                "packet lobby chat {\"text\":\"yo\"}", "packet lobby other {\"text\":\"no\"}");
        has(out, "packet dropped", "[Alex] plugin message on flint:main", "proxy: unknown -> all chat {\"text\":\"hi\"}",
                "[Alex] lobby says yo");
        lacks(out, "says no", "says lost");
    }

    @Test void players() throws Exception {
        has(Host.run(dir, """
                import players
                command who():
                    p = players.find("bo")
                    print(players.count(), players.all(), p.name, players.by_uuid(p.uuid) == p)
                    print(players.offline("Zed").has_played, players.offline("Bo").has_played)
                """, "join Alex", "join Bo", "Alex: /who", "sleep 0.2"),
                "[Flint] 2 [Alex, Bo] Bo true", "[Flint] false true");
    }

    @Test void worlds() throws Exception {
        has(Host.run(dir, """
                import worlds
                w = worlds.main()
                l = worlds.location("world", 1, 70, 2)
                print(w.name, worlds.get("nether"), len(worlds.all()), l, l.world == w)
                """), "[Flint] world none 1 1, 70, 2 in world true");
    }

    @Test void entities() throws Exception {
        has(Host.run(dir, """
                import entities
                import worlds
                at = worlds.main().spawn
                z = entities.spawn(at, "zombie")
                entities.spawn(at.add(1, 0, 0), "pig")
                print(z.type, len(entities.near(at, 3)), z.is_valid)
                z.remove()
                print(len(entities.near(at, 3)), z.is_valid)
                try:
                    entities.spawn(at, "player")
                catch e:
                    print(e)
                """), "[Flint] zombie 2 true", "[Flint] 1 false", "'player' cannot be spawned");
    }

    @Test void items() throws Exception {
        has(Host.run(dir, """
                import items
                i = items.of("diamond_sword", 1, "<red>Blade")
                i.lore = ["Sharp", "Old"]
                i.enchant("sharpness", 3)
                i.set_tag("owner", "Alex")
                i.damage = 7
                c = i.copy()
                print(i.name, i.lore, i.enchantments, i.tag("owner"), i.damage, c.is_similar(i), i.max_stack)
                print(items.exists("stone"), items.exists("unobtainium"), items.of("dirt", 5))
                """), "[Flint] Blade [Sharp, Old] {sharpness: 3} Alex 7 true 1", "[Flint] true false 5 dirt");
    }

    @Test void inventories() throws Exception {
        has(Host.run(dir, """
                import inventories
                chest = inventories.create("Chest", 1)
                chest.add("stone", 70)
                chest.set(8, "apple")
                print(chest.size, chest.count("stone"), chest.contains("apple"), chest.get(1))
                chest.remove("stone", 65)
                command open():
                    sender.open(chest)
                """, "join Alex", "Alex: /open", "Alex clicks 1", "Alex closes", "sleep 0.2"),
                "[Flint] 9 70 true 6 stone", "[Alex] inventory Chest: 1 5 stone, 8 apple", "[Alex] takes 5 stone",
                "[Alex] closes inventory Chest");
    }

    @Test void menus() throws Exception {
        String out = Host.run(dir, """
                import menus
                fn pick(p, i, click):
                    send "picked {i} {click}" to p
                fn yes(p):
                    send "confirmed" to p
                command shop():
                    m = menus.create("Shop", 2)
                    m.pages(["stone", "dirt", "apple", "bread", "coal", "paper", "stick", "book", "glass", "sand"], pick)
                    m.open(sender)
                command sure():
                    menus.confirm(sender, "Sure?", yes)
                """, "join Alex", "Alex: /shop", "Alex clicks 1 right", "Alex clicks 14", "Alex clicks 0", "Alex closes",
                "Alex: /sure", "Alex clicks 11", "sleep 0.2");
        has(out, "[Alex] inventory Shop: 0 stone, 1 dirt", "[Alex] picked 1 right", "13 paper \"Page 1 of 2\", 14 arrow",
                "[Alex] inventory Shop: 0 sand, 12 arrow \"Previous page\", 13 paper \"Page 2 of 2\"", "[Alex] picked 9 left",
                "11 lime_concrete \"Confirm\"", "[Alex] confirmed");
        lacks(out, "takes");
    }

    @Test void sidebar() throws Exception {
        has(Host.run(dir, """
                import sidebar
                command show():
                    sidebar.show(sender, "<gold>Stats", ["Kills: 1", "Deaths: 0"])
                command hide():
                    print(sidebar.visible(sender))
                    sidebar.hide(sender)
                """, "join Alex", "Alex: /show", "Alex: /hide", "sleep 0.2"),
                "[Alex] sidebar: Stats | Kills: 1 | Deaths: 0", "[Flint] true", "[Alex] sidebar removed");
    }

    @Test void recipes() throws Exception {
        has(Host.run(dir, """
                import recipes
                import items
                recipes.shaped("gem", items.of("diamond", 2), ["DD", "DD"], {D: "dirt"})
                recipes.shapeless("mush", "bread", ["apple", ["coal", "stick"]])
                recipes.furnace("melt", "iron_ingot", "gravel", 1, 5 seconds)
                print(len(recipes.names()), recipes.remove("mush"), recipes.remove("mush"), "mush" in recipes.names())
                try:
                    recipes.shaped("bad", "stone", ["DD", "D"], {D: "dirt"})
                catch e:
                    print(e)
                """), "[Flint] 3 true false false", "invalid recipe shape");
    }

    @Test void economy() throws Exception {
        has(Host.run(dir, """
                import economy
                command pay():
                    economy.deposit(sender, 25)
                    print(economy.available(), economy.withdraw(sender, 30), economy.withdraw(sender, 5))
                    print(economy.balance(sender), economy.has(sender, 20), economy.format(1250), economy.currency())
                """, "join Alex", "Alex: /pay", "sleep 0.2"),
                "[Flint] true false true", "[Flint] 20 true $1,250.00 dollars");
    }

    @Test void placeholders() throws Exception {
        has(Host.run(dir, """
                import placeholders
                fn rank(p, arg):
                    return "gold-{arg}"
                print(placeholders.available(), placeholders.register("rank", rank))
                command show():
                    print(placeholders.parse(sender, "%player_name% is %flint_rank_x% %other_thing%"))
                """, "join Alex", "Alex: /show", "sleep 0.2"),
                "[Flint] true true", "[Flint] Alex is gold-x %other_thing%");
    }

    @Test void server() throws Exception {
        has(Host.run(dir, """
                import server
                print(server.version(), server.has_plugin("Vault"), server.plugins(), server.max_players())
                command run():
                    server.command("op Alex")
                    print(server.whitelist(true), server.tps() > 0)
                """, "join Alex", "Alex: /run", "sleep 0.2", "join Bo"),
                "[Flint] 1.21.4 true [PlaceholderAPI, Vault, Flint] 20", "[Flint] true true",
                "Made Alex a server operator", "Bo cannot join: not whitelisted");
    }
}

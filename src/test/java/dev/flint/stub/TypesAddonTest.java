package dev.flint.stub;

import static dev.flint.stub.ScriptsTest.has;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The game types scripts read and change, and an addon plugin adding to Flint. */
class TypesAddonTest {
    @TempDir Path dir;

    @Test void gameTypes() throws Exception {
        has(Host.run(dir, """
                import entities
                import players
                on player.join:
                    print("event {event.name} {event.cancelled}")
                command check(target: player):
                    p = target
                    p.level = 5
                    p.gamemode = "creative"
                    p.held_item = "stick"
                    p.give("diamond", 3)
                    p.effect("speed", 10 seconds, 2)
                    print(p.name, p.level, p.gamemode, p.inventory.count("diamond"), p.held_item, p.has_effect("speed"))
                    l = p.location
                    b = l.add(0, -1, 0).block
                    b.type = "gold_block"
                    print(l, b.type, b.x, b.y, b.is_solid, p.world.block(0, 64, 0).type, l.distance(p.location))
                    z = entities.spawn(p.location, "zombie")
                    z.custom_name = "Bob"
                    z.target = p
                    z.damage(4)
                    print(z.name, z.health, z.target.name, z.is_player, p.is_player)
                    z.kill()
                    print(z.is_dead, z.is_valid, sender.is_console, sender.name)
                    o = players.offline("Alex")
                    o.ban("cheating")
                    print(o.banned, o.online, p.op)
                """, "join Alex", "check Alex", "sleep 0.2", "join Alex"),
                "[Flint] event PlayerJoinEvent false",
                "[Flint] Alex 5 creative 3 1 stick true",
                "[Flint] 0.5, 65, 0.5 in world gold_block 0 64 true gold_block 0",
                "[Flint] Bob 16 Alex false true", "[Flint] true false true CONSOLE", "[Alex] kicked: cheating", "[Flint] true false false", "Alex cannot join: banned: cheating");
    }

    @Test void addonApi() throws Exception {
        has(Host.run(dir, new String[] { Host.FLINT, Host.ADDON }, Map.of("test", """
                import greetings
                on example.wave:
                    send greetings.hello(player.name) to player
                    if times > 2:
                        cancel
                command paint(c: color):
                    send "painted {c}" to sender
                """), "join Alex", "Alex: /wave", "Alex: /wave 3", "Alex: /paint RED", "Alex: /paint pink",
                "Alex tabs /paint g"),
                "[Flint] Addons: example", "[Alex] Hello, Alex!\n[Alex] You wave 1 times.",
                "[Alex] Hello, Alex!\n[Alex] Your wave was stopped.", "[Alex] painted red",
                "[Alex] 'pink' is not a color", "[Alex] tab: green", "Disabling ExampleAddon");
    }
}

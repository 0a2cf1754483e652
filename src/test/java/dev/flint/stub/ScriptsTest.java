package dev.flint.stub;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Handlers, commands, timers, waits, messages and Java access on the stand-in server. */
class ScriptsTest {
    @TempDir Path dir;

    static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), () -> "missing: " + p + "\n" + out);
    }

    static void lacks(String out, String... parts) {
        for (String p : parts) assertTrue(!out.contains(p), () -> "unexpected: " + p + "\n" + out);
    }

    @Test void handlersAndCancel() throws Exception {
        String out = Host.run(dir, """
                on player.join:
                    send "hi {player.name}" to player
                on player.chat:
                    if "bad" in message:
                        cancel
                on block.break:
                    if block.type == "stone":
                        cancel
                command look(x: number, y: number, z: number):
                    send "{sender.world.block(x, y, z).type}" to sender
                """, "join Alex", "Alex: bad word", "Alex: good word", "Alex breaks 0 50 0", "Alex breaks 0 64 0",
                "Alex: /look 0 50 0", "Alex: /look 0 64 0");
        has(out, "[Alex] hi Alex", "<Alex> good word", "[Alex] stone\n", "[Alex] air\n");
        lacks(out, "bad word");
    }

    @Test void commands() throws Exception {
        String out = Host.run(dir, """
                command add(a: number, b: number = 10):
                    aliases "plus"
                    description "Adds numbers"
                    send "sum {a + b}" to sender
                command tell(who: player, msg: message):
                    usage "<red>Try /tell <who> <words>"
                    send "{sender.name}: {msg}" to who
                command secret():
                    permission "test.secret"
                    executor "player"
                    send "secret" to sender
                command heal():
                    cooldown 5 seconds
                    cooldown_message "Not yet"
                    send "healed" to sender
                command where(w: world):
                    send w.name to sender
                """, "join Alex", "join Bo", "Alex: /add 1 2", "Alex: /plus 5", "Alex: /add x", "Alex: /tell Bo hi there",
                "Alex: /tell", "Alex: /secret", "secret", "op Alex", "Alex: /secret", "Alex: /heal", "Alex: /heal",
                "Alex: /where world", "Alex tabs /tell B", "Alex tabs /where w");
        has(out, "[Alex] sum 3", "[Alex] sum 15", "[Alex] 'x' is not a number", "[Alex] Usage: /add <a> [b]",
                "[Bo] Alex: hi there", "[Alex] Try /tell", "[Alex] You don't have permission",
                "Only players can use this command.", "[Alex] secret", "[Alex] healed\n[Alex] Not yet",
                "[Alex] world", "[Alex] tab: Bo", "[Alex] tab: world");
    }

    @Test void timersAndWait() throws Exception {
        String out = Host.run(dir, """
                n = 0
                every 500 ms:
                    n += 1
                command later():
                    send "start" to sender
                    wait 1 second
                    send "after {n} beats" to sender
                """, "join Alex", "Alex: /later", "say now", "sleep 1.5");
        has(out, "[Alex] start");
        int at = out.indexOf("[Alex] after ");
        assertTrue(at > 0 && out.indexOf("Unknown command") < at, out);
        int beats = Integer.parseInt(out.substring(at + 13, out.indexOf(" beats")));
        assertTrue(beats >= 2 && beats <= 4, out);
    }

    @Test void messageFormats() throws Exception {
        String script = """
                command hi():
                    send "<green>Hi &aThere" to sender
                    send "both" to [sender, sender]
                    broadcast "<b>All"
                """;
        has(Host.run(dir, script, "join Alex", "Alex: /hi"), "[Alex] Hi &aThere", "[Alex] both\n[Alex] both", "[Alex] All", "\nAll");
        Files.writeString(dir.resolve("plugins/Flint/config.properties"), "message-format=legacy\n");
        has(Host.run(dir, script, "join Alex", "Alex: /hi"), "[Alex] <green>Hi There", "[Alex] <b>All");
        Files.writeString(dir.resolve("plugins/Flint/config.properties"), "message-format=plain\n");
        has(Host.run(dir, script, "join Alex", "Alex: /hi"), "[Alex] <green>Hi &aThere");
    }

    @Test void javaAccess() throws Exception {
        String out = Host.run(dir, """
                on event "PlayerCommandPreprocessEvent":
                    print("typed {event.message} by {player.name}")
                on event "org.bukkit.event.player.PlayerJoinEvent":
                    print("joined {event.event_name}")
                command slot():
                    sender.inventory.held_item_slot = 4
                    print("slot {sender.inventory.get_held_item_slot()} seed {sender.world.seed}")
                """, "join Alex", "Alex: /slot");
        has(out, "[Flint] joined PlayerJoinEvent", "[Flint] typed /slot by Alex", "[Flint] slot 4 seed ");

        Files.writeString(dir.resolve("plugins/Flint/config.properties"), "java-access=false\n");
        out = Host.run(dir, """
                on event "PlayerJoinEvent":
                    print("generic join {player.name}")
                on event "org.bukkit.event.block.BlockBreakEvent":
                    cancel
                """, "join Alex", "Alex breaks 0 50 0", "Alex: /flint reload", "op Alex", "Alex: /flint reload");
        has(out, "[Flint] ERROR: test.fl:1: Java access is turned off (java-access=false in config.properties)",
                "[Alex]  ✖ test.fl:1: Java access is turned off");
        lacks(out, "generic join", "[Flint] Loaded 1");
    }
}

package dev.flint.stub;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin starting and stopping, and /flint from the console and from a player. */
class AdminTest {
    @TempDir static Path dir;
    static String out;

    @BeforeAll
    static void session() throws Exception {
        out = Host.run(dir, new String[] { Host.FLINT, Host.ADDON }, Map.of("hello", """
                import players
                import storage
                persist count = 0
                on player.join:
                    send "<green>Welcome {player.name}" to player
                command count():
                    count += 1
                    storage.set("last", count)
                    send "count {count}" to sender
                every 10 seconds:
                    print(players.count())
                """, "broken", "x = (\n  y = 1\n", "cut", "x = \"a\\\ny = \"b\"\n"),
                "flint", "join Steve", "Steve: /flint help", "op Steve", "Steve: /flint help", "flint help",
                "flint list", "flint script hello", "flint modules", "flint events", "flint addons", "flint export",
                "flint info", "Steve tabs /flint re", "Steve tabs /flint script h", "count", "count", "flint reload",
                "count");
    }

    private static void has(String... parts) {
        ScriptsTest.has(out, parts);
    }

    @Test void start() {
        assertTrue(Files.isRegularFile(dir.resolve("plugins/Flint/config.properties")));
        has("[Flint] ERROR: broken.fl:2:5: expected ')'", "[Flint] ERROR:       y = 1", "[Flint] ERROR:         ^",
                "[Flint] ERROR: cut.fl:1:5: unterminated text", "[Flint] Loaded 1 script");
    }

    @Test void stop() throws Exception {
        has("count 3", "Disabling Flint");
        assertTrue(Files.readString(dir.resolve("plugins/Flint/data/script.hello.json")).contains("\"count\": 3"));
        assertTrue(Files.readString(dir.resolve("plugins/Flint/data/storage.json")).contains("\"last\": 3"));
    }

    @Test void help() {
        has("[Steve] I'm sorry, but you do not have permission", "Flint > Commands\n /flint reload - Reload",
                "[Steve] Flint » Commands", "[Steve]  /flint reload - Reload");
    }

    @Test void reload() { has("Flint > Reload", "!! broken.fl:2:5", "1 script loaded, 2 errors", "count 3"); }

    @Test void list() { has("Flint > Scripts (1)\n * hello.fl - 1 event | 1 command | 1 timer"); }

    @Test void script() { has("Flint > hello.fl", "Imports: players, storage", "Saved variables: count", "/count"); }

    @Test void modules() { has("Loaded: players, storage", "Idle: bossbars"); }

    @Test void events() { has("player.join - 1 handler"); }

    @Test void addons() { has("example - 1 module | 1 event | 1 argument type", "modules: greetings"); }

    @Test void export() throws Exception {
        has("Wrote ");
        assertTrue(Files.readString(dir.resolve("plugins/Flint/flint-syntax.json")).contains("greetings"));
    }

    @Test void info() { has("Platform: paper", "Scripts: 1 (1 handler, 1 command, 1 timer)"); }

    @Test void tabCompletion() { has("[Steve] tab: reload", "[Steve] tab: hello.fl"); }
}

/*
 * Drives whole engines on the manual-clock TestPlatform and checks what they print. The tests
 * cover timers stopping at shutdown, persisted variables surviving a restart on the file and
 * SQLite stores, and imports that cross a wait. They also cover reload picking up changed scripts
 * and config, and addon registration triggering a single reload. Each test gets a fresh temp
 * directory that holds scripts/, config.properties and data files.
 */
package dev.flint.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Timers at shutdown, persisted variables, imports, reload and addon changes, through Flint. */
class EngineTest {
    @TempDir Path dir;

    @Test
    void timersStopAtShutdown() throws Exception {
        var engine = TestPlatform.start(dir, "a.fl", "every 1 second:\n    print(\"tick\")\n");
        var p = TestPlatform.of(engine);
        // The timer is first due at now + 1000, and advance runs tasks whose time is <= end, so
        // exactly one tick prints.
        p.advance(1000);
        assertEquals(List.of("tick"), p.out);
        engine.shutdown();
        // Had the timer survived shutdown, five more ticks would appear here.
        p.advance(5000);
        assertEquals(1, p.out.size());
    }

    /**
     * Writes config before either engine starts so both read the same store. The first run prints
     * "1 [1]". The second restores visits and seen, giving 2 and [1, 2]. Only the second engine's
     * output is checked, because each start has its own TestPlatform.
     */
    private void persistSurvivesRestart(String config) throws Exception {
        Files.writeString(dir.resolve("config.properties"), config);
        String script = """
                persist visits = 0
                persist seen = []
                visits += 1
                seen.add(visits)
                print(visits, seen)
                """;
        var engine = TestPlatform.start(dir, "a.fl", script);
        engine.shutdown();
        var again = TestPlatform.start(dir, "a.fl", script);
        assertEquals(List.of("2 [1, 2]"), TestPlatform.of(again).out);
        again.shutdown();
    }

    @Test
    void persistOnFileStore() throws Exception {
        persistSurvivesRestart("storage.type=file\n");
        // The file store keeps a.fl's persisted values in data/script.a.json.
        assertTrue(Files.readString(dir.resolve("data/script.a.json")).contains("\"visits\": 2"));
    }

    @Test
    void persistOnSqlite() throws Exception {
        persistSurvivesRestart("storage.type=database\nstorage.database=main\ndb.main.type=sqlite\ndb.main.file=flint.db\n");
        assertTrue(Files.exists(dir.resolve("flint.db")));
        // With the database store, no JSON file is written.
        assertFalse(Files.exists(dir.resolve("data/script.a.json")));
    }

    @Test
    void importCallsAnotherScriptAcrossAWait() throws Exception {
        var engine = TestPlatform.start(dir,
                "lib.fl", """
                        fn slow(x):
                            wait 1 second
                            return x * 2
                        fn _private():
                            return 0
                        """,
                "app.fl", """
                        import lib
                        from lib import slow
                        print("got", lib.slow(21), slow(1))
                        """,
                "bad.fl", "import lib\nlib._private()\n",
                "regex.fl", "import regex\nfrom regex import find\nprint(regex.matches(\"ab\", \"a.\"), find(\"x1\", \"[0-9]\"))\n");
        var p = TestPlatform.of(engine);
        // regex.fl prints during start, and start's errors are appended afterwards, so its line
        // comes before bad.fl's error. The underscore name is refused as a member of lib. app.fl
        // prints nothing yet, because slow is still waiting.
        assertEquals(List.of("true 1", "bad.fl:2: module lib has no '_private'\n    lib._private()"), p.out);
        p.advance(2000);
        // After the one-second wait both calls return: 21 * 2 = 42 and 1 * 2 = 2.
        assertEquals("got 42 2", p.out.get(2));
    }

    @Test
    void reloadPicksUpChangedScriptsAndSettings() throws Exception {
        var engine = TestPlatform.start(dir, "a.fl", "print(1)\n");
        Files.writeString(dir.resolve("config.properties"), "autosave-seconds=1\n");
        Files.writeString(dir.resolve("scripts/a.fl"), "persist n = 0\nn = 2\nprint(n)\n");
        Files.writeString(dir.resolve("scripts/b.fl"), "print(x)\n");
        var report = engine.reload();
        // Only a.fl loads; b.fl fails to compile.
        assertEquals(1, report.loaded());
        assertEquals(List.of("b.fl:1: unknown name 'x'\n    print(x)"), report.errors());
        // "1" comes from the first start and "2" from the reloaded a.fl.
        assertEquals(List.of("1", "2"), TestPlatform.of(engine).out);
        // The autosave-seconds=1 setting from reload writes n within 1.5 seconds, with no
        // shutdown.
        TestPlatform.of(engine).advance(1500);
        assertTrue(Files.readString(dir.resolve("data/script.a.json")).contains("\"n\": 2"));
    }

    @Test
    void addonChangesReloadTheScriptsOnce() throws Exception {
        var engine = TestPlatform.start(dir, "a.fl", "import dice\nprint(dice.roll(6), dice.sides)\nfor i, f in dice.faces():\n    print(i + f)\n");
        var p = TestPlatform.of(engine);
        var addon = engine.addons().addon("dice-plugin");
        // roll returns its first argument. faces returns a synchronized list, the form the addon
        // hands back.
        addon.module("dice", "Dice.", m -> m.fn("roll", "(sides)", "A roll.", (f, a) -> a[0]).constant("sides", 6, "Sides.")
                        .fn("faces", "()", "The faces, as the addon keeps them.",
                                (f, a) -> java.util.Collections.synchronizedList(new java.util.ArrayList<>(List.of(1, 2)))))
                .argType("face", (sender, input) -> input);
        // dice is unknown at start. Registering the module, its members and the arg type must end
        // in exactly one reload within this advance.
        p.advance(100);
        assertEquals(List.of("dice-plugin"), engine.addons().addons());
        assertTrue(p.out.contains("6 6"), p.out.toString());
        // Pairing index and face gives 0 + 1 = 1 and 1 + 2 = 3.
        assertTrue(p.out.contains("1") && p.out.contains("3"), p.out.toString());
        assertEquals(1, p.out.stream().filter(l -> l.startsWith("Reloaded")).count());
        addon.unregister();
        // Cleared so that only output from the reload after unregistering is checked.
        p.out.clear();
        p.advance(100);
        assertTrue(p.out.toString().contains("a.fl:1: unknown module 'dice'"), p.out.toString());
        assertEquals(List.of(), engine.addons().addons());
    }
}

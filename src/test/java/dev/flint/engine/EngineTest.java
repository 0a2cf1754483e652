package dev.flint.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.flint.vm.Fiber;
import dev.flint.vm.FlintError;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Handlers, commands, timers, wait, messages, persisted variables and imports, through Flint. */
class EngineTest {
    @TempDir Path dir;

    @Test
    void handlersGetVariablesAndCancel() throws Exception {
        var engine = new Flint(new TestPlatform(dir));
        var event = engine.addons().addon("shop").event("shop.buy", "A purchase.", true, "item:text", "price:number");
        Files.createDirectories(dir.resolve("scripts"));
        Files.writeString(dir.resolve("scripts/a.fl"), """
                on shop.buy:
                    print("bought {item} for {price}")
                    if price > 10:
                        cancel
                """);
        engine.start();
        assertFalse(event.fire(null, "apple", 5.0));
        assertTrue(event.fire(null, "sword", 50));
        assertEquals(List.of("bought apple for 5", "bought sword for 50"), TestPlatform.of(engine).out);
    }

    @Test
    void commandsHaveTypedParameters() throws Exception {
        var engine = TestPlatform.start(dir, "a.fl", """
                command give(who, amount: number, note: message = "none given"):
                    permission "shop.give"
                    cooldown 2 seconds
                    print("give {who} {amount * 2} ({note}) by {sender}")
                """);
        var p = TestPlatform.of(engine);
        var cmd = p.commands.get(0);
        var params = cmd.def().params();
        assertEquals("/give <who> <amount> [note]", Flint.usage(cmd.def()));
        assertEquals(List.of("shop.give"), cmd.def().meta().get("permission"));
        assertEquals(List.of("2000"), cmd.def().meta().get("cooldown"));
        assertTrue(params.get(2).type().greedy());
        Object amount = params.get(1).type().parse(null, "21");
        assertThrows(FlintError.class, () -> params.get(1).type().parse(null, "lots"));
        Fiber.start(cmd.script(), cmd.def().chunk(), null, "Alex", amount, null, "console");
        assertEquals(List.of("give Alex 42 (none given) by console"), p.out);
    }

    @Test
    void timersAndWait() throws Exception {
        var engine = TestPlatform.start(dir, "a.fl", """
                every 1 second:
                    print("tick")
                print("before")
                wait 2.5 seconds
                print("after")
                """);
        var p = TestPlatform.of(engine);
        p.advance(2000);
        assertEquals(List.of("before", "tick", "tick"), p.out);
        p.advance(1000);
        assertEquals(List.of("before", "tick", "tick", "after", "tick"), p.out);
        engine.shutdown();
        p.advance(5000);
        assertEquals(5, p.out.size());
    }

    @Test
    void sendAndBroadcastFollowMessageFormat() throws Exception {
        for (var format : List.of("minimessage", "legacy", "plain")) {
            Files.writeString(dir.resolve("config.properties"), "message-format=" + format + "\n");
            var engine = TestPlatform.start(dir, "a.fl", """
                    command hi:
                        send "<red>Hi &cthere" to sender
                        send "both" to [sender, sender]
                        broadcast "<b>all"
                    """);
            var p = TestPlatform.of(engine);
            var cmd = p.commands.get(0);
            Fiber.start(cmd.script(), cmd.def().chunk(), null, p.audience("Alex"));
            String hi = switch (format) {
                case "minimessage" -> "Hi &cthere";
                case "legacy" -> "<red>Hi there";
                default -> "<red>Hi &cthere";
            };
            String all = format.equals("minimessage") ? "all" : "<b>all";
            assertEquals(List.of("[Alex] " + hi, "[Alex] both", "[Alex] both", "[all] " + all), p.out);
            engine.shutdown();
        }
    }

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
        assertTrue(Files.readString(dir.resolve("data/script.a.json")).contains("\"visits\": 2"));
    }

    @Test
    void persistOnSqlite() throws Exception {
        persistSurvivesRestart("storage.type=database\nstorage.database=main\ndb.main.type=sqlite\ndb.main.file=flint.db\n");
        assertTrue(Files.exists(dir.resolve("flint.db")));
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
        assertEquals(List.of("true 1", "bad.fl:2: module lib has no '_private'\n    lib._private()"), p.out);
        p.advance(2000);
        assertEquals("got 42 2", p.out.get(2));
    }

    @Test
    void reloadPicksUpChangedScriptsAndSettings() throws Exception {
        var engine = TestPlatform.start(dir, "a.fl", "print(1)\n");
        Files.writeString(dir.resolve("config.properties"), "autosave-seconds=1\n");
        Files.writeString(dir.resolve("scripts/a.fl"), "persist n = 0\nn = 2\nprint(n)\n");
        Files.writeString(dir.resolve("scripts/b.fl"), "print(x)\n");
        var report = engine.reload();
        assertEquals(1, report.loaded());
        assertEquals(List.of("b.fl:1: unknown name 'x'\n    print(x)"), report.errors());
        assertEquals(List.of("1", "2"), TestPlatform.of(engine).out);
        TestPlatform.of(engine).advance(1500);
        assertTrue(Files.readString(dir.resolve("data/script.a.json")).contains("\"n\": 2"));
    }

    @Test
    void addonChangesReloadTheScriptsOnce() throws Exception {
        var engine = TestPlatform.start(dir, "a.fl", "import dice\nprint(dice.roll(6), dice.sides)\nfor i, f in dice.faces():\n    print(i + f)\n");
        var p = TestPlatform.of(engine);
        var addon = engine.addons().addon("dice-plugin");
        addon.module("dice", "Dice.", m -> m.fn("roll", "(sides)", "A roll.", (f, a) -> a[0]).constant("sides", 6, "Sides.")
                        .fn("faces", "()", "The faces, as the addon keeps them.",
                                (f, a) -> java.util.Collections.synchronizedList(new java.util.ArrayList<>(List.of(1, 2)))))
                .argType("face", (sender, input) -> input);
        p.advance(100);
        assertEquals(List.of("dice-plugin"), engine.addons().addons());
        assertTrue(p.out.contains("6 6"), p.out.toString());
        assertTrue(p.out.contains("1") && p.out.contains("3"), p.out.toString());
        assertEquals(1, p.out.stream().filter(l -> l.startsWith("Reloaded")).count());
        addon.unregister();
        p.out.clear();
        p.advance(100);
        assertTrue(p.out.toString().contains("a.fl:1: unknown module 'dice'"), p.out.toString());
        assertEquals(List.of(), engine.addons().addons());
    }
}

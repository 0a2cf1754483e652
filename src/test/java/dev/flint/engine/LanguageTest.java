/*
 * Runs Flint source through a full engine and compares printed lines. The tests cover ordinary
 * top-level code, runtime error traces with caller lines, the configurable loop limit, compile
 * errors with suggestions, and import cycles. Compile errors are appended to the output after
 * start, so they follow anything printed during start.
 */
package dev.flint.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The language through the engine: top-level code, errors, and what the compiler refuses. */
class LanguageTest {
    @TempDir Path dir;

    /**
     * The short advance runs anything scheduled just after start. The result also holds compile
     * errors from start.
     */
    private List<String> run(String source) throws Exception {
        var engine = TestPlatform.start(dir, "main.fl", source);
        TestPlatform.of(engine).advance(10);
        return TestPlatform.of(engine).out;
    }

    @Test
    void topLevelCode() throws Exception {
        var out = run("""
                x = 10
                m = {k: 1, "z": 2}
                fn fact(n):
                    if n <= 1:
                        return 1
                    return n * fact(n - 1)
                fn add(a, b = 2):
                    return a + b
                print(fact(5), add(1), add(1, 0), later())
                fn later():
                    return "forward"
                total = 0
                for i in range(5):
                    if i == 3:
                        continue
                    total += i
                for k, v in m:
                    total += v
                while true:
                    total += 1
                    if total > 12:
                        break
                try:
                    y = 1 / 0
                catch err:
                    print("caught", err)
                names = ["a"]
                names.add("b")
                m["q"] = 5
                m.k += 1
                print(total, "big" if x > 5 else "small", 3 in [1, 2, 3], 4 not in [1], not x)
                print("{x * 2} {names[1]}", names, m, len(names), 90 seconds, -x, 7 % 3, x / 4)
                print(format(3.14159, 2), "a,b".split(","), "Hi".upper(), 5 minutes > 1 minute)
                if x < 5:
                    print("small")
                elif x < 20:
                    print("mid")
                else:
                    print("big")
                """);
        // The expected lines trace as follows. fact(5) = 120, add(1) uses b = 2 to give 3, and
        // later() is callable before its definition. total is 0+1+2+4 = 7 (3 skipped), plus the
        // map values 1 + 2 = 10, and the while loop stops at 13. m keeps insertion order, with
        // bare k as a text key, and m.k += 1 makes 2. 7 % 3 = 1, 10 / 4 = 2.5, and 10 < 20 selects
        // mid.
        assertEquals(List.of("120 3 1 forward", "caught division by zero",
                "13 big true true false", "20 b [a, b] {k: 2, z: 2, q: 5} 2 90 seconds -10 1 2.5",
                "3.14 [a, b] HI true", "mid"), out);
    }

    @Test
    void runtimeErrorsNameScriptLineAndCallers() throws Exception {
        var out = run("""
                fn boom():
                    return none.foo
                fn outer():
                    boom()
                outer()
                """);
        // The trace lists the failing function first, then each caller outward to main, each with
        // its file and line.
        assertEquals(List.of("Script error in boom (main.fl:2): cannot read 'foo' of none"
                + "\n    called from outer (main.fl:4)\n    called from main (main.fl:5)"), out);
    }

    @Test
    void loopLimitStopsARunawayLoop() throws Exception {
        Files.writeString(dir.resolve("config.properties"), "loop-limit=1000\n");
        var out = run("""
                n = 0
                while true:
                    n += 1
                print("never")
                """);
        assertEquals(1, out.size());
        // The error points at the loop body line, and "never" does not print, so the limit stops
        // the whole run.
        assertTrue(out.get(0).startsWith("Script error in main (main.fl:3): loop ran more than 1000 times"), out.get(0));
    }

    @Test
    void compileErrorsGiveLineAndSuggestion() throws Exception {
        var engine = TestPlatform.start(dir,
                "a.fl", "fn greet(name):\n    print(nme)\n",
                "b.fl", "print(1)\ncancel\n",
                "c.fl", "if true:\n    break\n",
                "d.fl", "import storag\n",
                "e.fl", "on network.message:\n    cancel\n",
                "f.fl", "print(\"ok\")\n");
        var out = TestPlatform.of(engine).out;
        // f.fl prints during start, and the compile errors follow in file-name order. Each message
        // repeats the offending source line, indented four more spaces than in the source.
        assertEquals(List.of("ok",
                "a.fl:2: unknown name 'nme' (did you mean 'name'?)\n        print(nme)",
                "b.fl:2: 'cancel' is only allowed inside an 'on' block\n    cancel",
                "c.fl:2: 'break' outside a loop\n        break",
                "d.fl:1: unknown module 'storag' (did you mean 'storage'?)\n    import storag",
                "e.fl:2: event network.message cannot be cancelled\n        cancel"), out);
        // Every other script failed to compile, so only f.fl is loaded.
        assertEquals(1, engine.scripts().size());
    }

    @Test
    void importCycleFailsEachScriptInIt() throws Exception {
        var engine = TestPlatform.start(dir, "a.fl", "import b\n", "b.fl", "import a\n");
        // Both scripts in the cycle report the same path.
        assertEquals(List.of("a.fl: import cycle: a -> b -> a", "b.fl: import cycle: a -> b -> a"),
                TestPlatform.of(engine).out);
    }
}

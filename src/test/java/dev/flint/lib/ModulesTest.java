/*
 * Runs scripts that import the server-independent modules and compares their printed lines and
 * files. These modules are storage, cooldowns, regex, files, db, time, network messages, http and
 * java. The run helper shuts each engine down, so saved data reaches disk. Calls within one test
 * share the temp directory, so a later run sees what an earlier one stored.
 */
package dev.flint.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.flint.engine.Flint;
import dev.flint.engine.TestPlatform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The modules that need no Minecraft server, as scripts import them. */
class ModulesTest {
    @TempDir Path dir;

    /**
     * Advances 100 ms to let scheduled work run, then shuts down to flush storage. Each call makes
     * a new TestPlatform, so the returned output belongs to that run only.
     */
    private List<String> run(String source) throws Exception {
        Flint engine = TestPlatform.start(dir, "main.fl", source);
        TestPlatform.of(engine).advance(100);
        engine.shutdown();
        return TestPlatform.of(engine).out;
    }

    @Test
    void storageIsSavedAndReadBack() throws Exception {
        // Storing a list that holds a function is reported and skipped, while later lines still
        // run. The two adds give count = 2 + 3 = 5.
        assertEquals(List.of("Could not save storage key 'party': JSON cannot hold a function; only numbers, text, bools, none, lists and maps"),
                run("""
                import storage
                fn f():
                    return 1
                storage.set("party", [f])
                storage.set("motd", "hi")
                storage.add("count", 2)
                storage.add("count", 3)
                """));
        // The second run reads what the first saved. Only "count" matches the "c" filter.
        assertEquals(List.of("hi 5 true [count]"),
                run("import storage\nprint(storage.get(\"motd\"), storage.get(\"count\"), storage.has(\"count\"), storage.keys(\"c\"))\n"));
    }

    @Test
    void cooldowns() throws Exception {
        // The first ready starts the 10-second cooldown and returns true. The second returns
        // false, and clear ends the cooldown.
        assertEquals(List.of("true false true false"), run("""
                import cooldowns
                a = cooldowns.ready("k", 10 seconds)
                b = cooldowns.ready("k", 10 seconds)
                c = cooldowns.active("k")
                cooldowns.clear("k")
                print(a, b, c, cooldowns.active("k"))
                """));
    }

    @Test
    void regex() throws Exception {
        assertEquals(List.of("true [12, 7] a-b-c [x, y]"), run("""
                import regex
                print(regex.contains("a1", "[0-9]"), regex.find_all("12 and 7", "[0-9]+"), regex.replace("a b c", " ", "-"), regex.split("x1y", "[0-9]"))
                """));
    }

    @Test
    void filesStayInTheirFolder() throws Exception {
        // Paths resolve under files/ in the data directory, and a path leading out with .. raises
        // an error. The JSON round trip keeps key order and reads null back as none.
        var out = run("""
                import files
                files.write("notes/a.txt", "hello")
                files.write_json("b.json", {n: 1, l: [true, none]})
                print(files.read("notes/a.txt"), files.read_json("b.json"), files.exists("nope.txt"))
                try:
                    files.read("../config.properties")
                catch e:
                    print("refused")
                """);
        assertEquals(List.of("hello {n: 1, l: [true, none]} false", "refused"), out);
        assertEquals("hello", Files.readString(dir.resolve("files/notes/a.txt")));
    }

    @Test
    void dbOnSqlite() throws Exception {
        // The sqlite database is named local in config and stored in local.db.
        Files.writeString(dir.resolve("config.properties"), "db.local.type=sqlite\ndb.local.file=local.db\n");
        var out = run("""
                import db
                d = db.get("local")
                d.execute("CREATE TABLE kills (name TEXT, n INTEGER)")
                print(d.execute("INSERT INTO kills VALUES (?, ?), (?, ?)", "Alex", 3, "x'); DROP TABLE kills; --", 1))
                print(d.query("SELECT name, n FROM kills WHERE n > ? ORDER BY n", 0))
                try:
                    d.query("SELECT nope FROM kills")
                catch e:
                    print(e.starts_with("database error"))
                try:
                    db.get("locl")
                catch e:
                    print(e)
                """);
        // execute returns the affected row count, 2. The text with a quote and SQL in it comes
        // back as a plain stored value, and the table still exists. ORDER BY n puts 1 before 3.
        assertEquals(List.of("2", "[{name: x'); DROP TABLE kills; --, n: 1}, {name: Alex, n: 3}]", "true",
                "unknown database 'locl' (did you mean 'local'?)"), out);
    }

    @Test
    void time() throws Exception {
        // time.now is compared against a seconds-sized number. A plain 30 is read as seconds.
        var out = run("import time\nprint(time.now() > 1700000000, time.pretty(90 minutes), time.pretty(30))\n");
        assertEquals(List.of("true 90 minutes 30 seconds"), out);
    }

    @Test
    void networkHandlerWithoutChannelGetsEveryMessage() throws Exception {
        // A handler with no channel receives every message. Its data arrives decoded from JSON, so
        // "null" becomes none.
        Flint engine = TestPlatform.start(dir, "main.fl", """
                on network.message:
                    print("any", source, channel, data)
                """);
        engine.networkMessage("lobby", "ping", "[1, \"a\"]");
        engine.networkMessage("hub", "other", "null");
        // networkMessage runs handlers without any advance.
        assertEquals(List.of("any lobby ping [1, a]", "any hub other none"), TestPlatform.of(engine).out);
    }

    @Test
    void httpPostsJsonAndReadsTheAnswer() throws Exception {
        // Port 0 lets the OS pick a free port. The handler wraps the request body in {"got": ...}
        // and answers 200 only for POST.
        var server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
        server.createContext("/echo", x -> {
            byte[] body = ("{\"got\": " + new String(x.getRequestBody().readAllBytes()) + "}").getBytes();
            x.sendResponseHeaders(x.getRequestMethod().equals("POST") ? 200 : 404, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/echo";
            var out = run("import http\n"
                    + "r = http.post(\"" + url + "\", {n: 1})\n"
                    + "print(r.status, r.ok, r.body)\n"
                    + "try:\n    http.json(\"" + url + "\")\ncatch e:\n    print(e)\n"
                    + "try:\n    http.get(\"file:///etc/passwd\")\ncatch e:\n    print(e)\n");
            // post sends the map as compact JSON, {"n":1}. http.json gets a 404 and raises an
            // error naming the status and URL. A file URL is refused by scheme.
            assertEquals(List.of("200 true {\"got\": {\"n\":1}}", "HTTP 404 from " + url,
                    "URL must start with http:// or https://"), out);
        } finally {
            // In finally, so the server stops even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void javaModuleReachesClassesUnlessTurnedOff() throws Exception {
        // ArrayList's size is 2 after add_all, so size() - 1 is 1. The double arguments return
        // 1.5.
        assertEquals(List.of("3 java.util.ArrayList 1 1.5"), run("""
                import java
                l = java.type("java.util.ArrayList").new()
                l.add_all([1, 2])
                print(java.type("java.lang.Math").max(3, 1), java.class_of(l), l.size() - 1, java.type("java.lang.Math").max(1.5, 1.2))
                """));
        // A second run in the same directory reads java-access=false, and java.type then raises an
        // error.
        Files.writeString(dir.resolve("config.properties"), "java-access=false\n");
        assertEquals(List.of("Java access is turned off (java-access=false in config.properties)"),
                run("import java\ntry:\n    java.type(\"java.lang.Math\")\ncatch e:\n    print(e)\n"));
    }
}

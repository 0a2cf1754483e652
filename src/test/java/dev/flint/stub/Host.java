package dev.flint.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** Runs the stand-in server in a folder as its owner would: scripts in plugins/Flint/scripts, lines typed at the console. */
final class Host {
    static final String FLINT = "dev.flint.paper.FlintPaper", ADDON = "dev.flint.stub.ExampleAddon";

    private Host() {}

    /** Runs the lines with the script test.fl; returns everything the console printed. */
    static String run(Path dir, String script, String... lines) throws Exception {
        return run(dir, new String[] { FLINT }, Map.of("test", script), lines);
    }

    static String run(Path dir, String[] plugins, Map<String, String> scripts, String... lines) throws Exception {
        Path folder = Files.createDirectories(dir.resolve("plugins/Flint/scripts"));
        for (var s : scripts.entrySet()) Files.writeString(folder.resolve(s.getKey() + ".fl"), s.getValue());
        var out = new ByteArrayOutputStream();
        var in = new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        Console.run(dir, plugins, in, new PrintStream(out, true, StandardCharsets.UTF_8));
        return out.toString(StandardCharsets.UTF_8);
    }
}

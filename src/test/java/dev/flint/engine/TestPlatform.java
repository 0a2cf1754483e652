/*
 * Stands in for a server platform in tests. Time moves only when advance is called, which runs
 * queued tasks in time order. Messages and broadcasts are collected in the public out list. There
 * are no events, commands, arg types or real network. Tasks scheduled by later and repeat share
 * one priority queue and one sequence counter, and cancelTask matches on that counter.
 */
package dev.flint.engine;

import dev.flint.net.Network;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.PriorityQueue;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** A platform for tests: a manual clock, output kept in a list, no events of its own. */
public final class TestPlatform implements Platform {
    /**
     * at is an absolute time on the manual clock, and period 0 marks a one-shot task. seq breaks
     * ties and also serves as the cancel handle.
     */
    private record Task(long at, long period, Runnable run, long seq) {}

    private final Path dir;
    public final List<String> out = new ArrayList<>();
    /**
     * Tasks with the same due time run in the order they were scheduled.
     */
    private final PriorityQueue<Task> queue = new PriorityQueue<>((a, b) ->
            a.at != b.at ? Long.compare(a.at, b.at) : Long.compare(a.seq, b.seq));
    private long now, seq;

    public TestPlatform(Path dir) { this.dir = dir; }

    /** A new engine on this platform with the given scripts (name, source pairs), started. */
    public static Flint start(Path dir, String... scripts) throws Exception {
        var p = new TestPlatform(dir);
        Files.createDirectories(dir.resolve("scripts"));
        // Arguments are read as name, source pairs and written under scripts/ before the engine
        // exists.
        for (int i = 0; i < scripts.length; i += 2) Files.writeString(dir.resolve("scripts").resolve(scripts[i]), scripts[i + 1]);
        var engine = new Flint(p);
        var r = engine.start();
        // Start's errors are added after whatever scripts printed while starting.
        p.out.addAll(r.errors());
        return engine;
    }

    /**
     * Works only for engines built with a TestPlatform.
     */
    public static TestPlatform of(Flint engine) { return (TestPlatform) engine.platform; }

    /** Runs every task due within the next {@code ms} milliseconds. */
    public void advance(long ms) {
        long end = now + ms;
        // Tasks scheduled while running are checked too, so one due before end also runs within
        // this call.
        while (!queue.isEmpty() && queue.peek().at <= end) {
            Task t = queue.poll();
            // now is set to each task's time, so work scheduled from inside a task is timed
            // relative to that task.
            now = t.at;
            // A repeating task is re-queued under the same seq before it runs, so a cancel issued
            // from inside the task removes the next run.
            if (t.period > 0) queue.add(new Task(now + t.period, t.period, t.run, t.seq));
            t.run.run();
        }
        now = end;
    }

    @Override public String name() { return "test"; }
    @Override public Path dataDir() { return dir; }
    @Override public void info(String message) { out.add(message); }
    @Override public void warn(String message) { out.add(message); }
    @Override public void error(String message) { out.add(message); }
    /**
     * The owner is ignored, and the task's seq is never returned, so it cannot be cancelled.
     */
    @Override public void later(Object owner, long delay, Runnable task) { queue.add(new Task(now + delay, 0, task, seq++)); }
    /**
     * Runs inline, so async work finishes before the caller continues.
     */
    @Override public void async(Runnable task) { task.run(); }
    @Override public Object repeat(long period, Runnable task) {
        var t = new Task(now + period, period, task, seq++);
        queue.add(t);
        // The seq is the handle; cancelTask casts it back to long.
        return t.seq;
    }
    @Override public void cancelTask(Object task) { queue.removeIf(t -> t.seq == (long) task); }
    /** Writes what everyone receives into out as "[all] text". */
    @Override public Audience everyone() {
        return new Audience() {
            @Override public void sendMessage(Component message) {
                // Components are flattened to plain text, which drops formatting.
                out.add("[all] " + PlainTextComponentSerializer.plainText().serialize(message));
            }
        };
    }
    @Override public void cancelEvent(Object handle) { }
    /**
     * No script event is known, so every lookup gives null.
     */
    @Override public EventSpec event(String scriptName) { return null; }
    @Override public Collection<EventSpec> events() { return List.of(); }
    @Override public void bindEvents(Collection<EventSpec> specs) { }
    @Override public void bindCommands(List<BoundCommand> commands) { }
    @Override public ArgType argType(String name) { return null; }
    @Override public Collection<String> argTypes() { return List.of(); }
    @Override public Network network() {
        // A new instance is made per call; send and connect do nothing.
        return new Network() {
            @Override public String serverName() { return "test"; }
            @Override public List<String> servers() { return List.of("test"); }
            @Override public void send(String target, String channel, String inner) { }
            @Override public void connect(Object player, String server) { }
        };
    }
}

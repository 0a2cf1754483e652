package dev.flint.engine;

import dev.flint.tools.SyntaxExport;
import dev.flint.vm.CompiledScript;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * The shared body of the Flint admin command, written in
 * <a href="https://docs.advntr.dev/minimessage/format.html">MiniMessage</a>.
 *
 * <p>Platforms answer the command with {@link #run} and tab completion with {@link #complete}; every
 * piece of text - colours, hover and click behaviour - lives here once. With fancy styling off the
 * output uses plain ASCII and no hover or click actions.
 */
public final class Admin {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Admin() {}

    /** Tab-completable sub-commands. */
    public static final List<String> SUBCOMMANDS = List.of(
            "help", "reload", "list", "script", "modules", "events", "addons", "export", "info");

    /** Help rows: {sub-command, arguments, description}. */
    private static final String[][] HELP = {
            { "reload",  "",          "Reload the config and every script" },
            { "list",    "",          "Scripts with their handlers and commands" },
            { "script",  " <name>",   "Everything one script registers" },
            { "modules", "",          "Modules that are loaded and idle" },
            { "events",  "",          "Events that scripts are listening to" },
            { "addons",  "",          "Plugins that add modules, types and events" },
            { "export",  "",          "Write flint-syntax.json for the VS Code extension" },
            { "info",    "",          "Platform, storage and databases" } };

    // -- style --------------------------------------------------------------------------------------

    /**
     * Output styling: Unicode symbols, hover and click actions when {@code fancy}, plain ASCII otherwise.
     *
     * @param label the command's own label - click actions run {@code /<label> ...}
     */
    private record Style(String label, boolean fancy) {
        /**
         * Each symbol has an ASCII fallback, so plain output shows nothing outside ASCII.
         */
        String bullet() { return fancy ? "●" : "*"; }

        String arrow() { return fancy ? "»" : ">"; }

        String dot() { return fancy ? " · " : " | "; }

        String check() { return fancy ? "✔" : "OK"; }

        String cross() { return fancy ? "✖" : "!!"; }

        /** The "Flint" badge. */
        String brand() {
            return fancy ? "<gradient:#ff8a00:#ffd24a><bold>Flint</bold></gradient>"
                         : "<gold><bold>Flint</bold></gold>";
        }

        /** A branded section header, with an optional dim detail after it. */
        String header(String title, String note) {
            // Title and note go in as MiniMessage, so callers must escape any text that comes from
            // scripts or users.
            return brand() + " <dark_gray>" + arrow() + " <white>" + title
                    + (note == null ? "" : " <dark_gray>(" + note + ")");
        }

        String rule() {
            // Fancy mode draws the line with 50 struck-through spaces. Plain mode uses 50 dashes,
            // so both rules are the same number of characters wide.
            return fancy ? "<dark_gray><strikethrough>                                                  </strikethrough>"
                         : "<dark_gray>" + "-".repeat(50);
        }

        /** Wraps {@code body} in a click-to-run action, with {@code hover} shown on mouse-over. */
        String run(String sub, String hover, String body) {
            // Plain mode drops both actions and returns the body unchanged. The sub-command and
            // hover text sit inside single-quoted arguments, so they go through quote. The body
            // sits between tags and must already be escaped by the caller.
            if (!fancy) return body;
            return "<click:run_command:'/" + label + " " + quote(sub) + "'>"
                    + "<hover:show_text:'" + quote(hover) + "'>" + body + "</hover></click>";
        }

        /** Wraps {@code body} in a hover tooltip only. */
        String hover(String hover, String body) {
            // As in run, plain mode returns the body alone, so the tooltip text is not shown
            // anywhere.
            if (!fancy) return body;
            return "<hover:show_text:'" + quote(hover) + "'>" + body + "</hover>";
        }
    }

    /** Keeps names, errors and exception text from becoming accidental MiniMessage tags. */
    private static String esc(String s) {
        return MiniMessage.miniMessage().escapeTags(s);
    }

    /**
     * Escapes a string for use inside a single-quoted MiniMessage argument. {@link #esc} is not
     * enough here: it leaves quotes alone, so text containing a quote could close a hover or
     * click argument and append arguments of its own. Every string that lands inside such an
     * argument goes through this.
     */
    private static String quote(String s) {
        // Backslashes must be doubled before quotes are escaped. Otherwise the backslash added in
        // front of a quote would itself be doubled, and the quote would end the argument again.
        // For example, it's becomes it\'s, and a\b becomes a\\b.
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Only exactly 1 is singular, so 0 gives "0 scripts". The word must pluralise by adding "s".
     */
    private static String plural(int n, String word) {
        return n + " " + word + (n == 1 ? "" : "s");
    }

    // -- entry points -------------------------------------------------------------------------------

    /** Output for the admin command with the given arguments, as plain-styled MiniMessage lines. */
    public static List<String> run(Flint engine, String label, String[] args) {
        // Platforms that pass no styling flag get plain ASCII output with no hover or click
        // actions.
        return run(engine, label, args, false);
    }

    /**
     * As {@link #run(Flint, String, String[])}, with Unicode styling, hover and click actions when
     * {@code fancy} is set.
     */
    public static List<String> run(Flint engine, String label, String[] args, boolean fancy) {
        Style st = new Style(label, fancy);
        List<String> out = new ArrayList<>();
        // No arguments means help. Sub-commands match case-insensitively. "scripts" is accepted as
        // an alias of list but is not offered in completion. Anything unknown, including "help"
        // itself, falls to the default help branch.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase();
        switch (sub) {
            case "reload" -> reload(engine, st, out);
            case "list", "scripts" -> list(engine, st, out);
            case "script" -> script(engine, st, out, args);
            case "modules" -> modules(engine, st, out);
            case "events" -> events(engine, st, out);
            case "addons" -> addons(engine, st, out);
            case "export" -> export(engine, st, out);
            case "info" -> info(engine, st, out);
            default -> help(st, out);
        }
        return out;
    }

    /** Tab completion for the admin command; {@code args} are the words after the label. */
    public static List<String> complete(Flint engine, String[] args) {
        List<String> out = new ArrayList<>();
        // With no words yet, the prefix is empty, so every sub-command is offered. The second word
        // is completed only after "script", and is matched against script names.
        if (args.length <= 1) {
            String prefix = args.length == 0 ? "" : args[0].toLowerCase();
            for (String s : SUBCOMMANDS) if (s.startsWith(prefix)) out.add(s);
        } else if (args.length == 2 && args[0].equalsIgnoreCase("script")) {
            String prefix = args[1].toLowerCase();
            for (Script s : engine.scripts())
                if (s.name.toLowerCase().startsWith(prefix)) out.add(s.name);
        }
        return out;
    }

    // -- /flint help --------------------------------------------------------------------------------

    /**
     * The command with no sub-command: every command on its own line, with its arguments and what
     * it does. With fancy styling, the ones that take no argument run when clicked.
     */
    private static void help(Style st, List<String> out) {
        out.add(st.rule());
        out.add(st.header("Commands", null));
        for (String[] h : HELP) {
            // The argument column is escaped because " <name>" would otherwise be parsed as a
            // MiniMessage tag and vanish.
            String line = " <gold>/" + st.label + " " + h[0] + "<yellow>" + esc(h[1])
                    + " <dark_gray>- <gray>" + h[2];
            // Only the ones that work bare are click targets.
            boolean needsArg = !h[1].isEmpty();
            // A row that needs an argument would fail if run bare, so only argument-free rows get
            // a click action, and only in fancy mode.
            out.add(needsArg || !st.fancy() ? line
                    : st.run(h[0], "<gray>Click to run <white>/" + st.label + " " + h[0], line));
        }
        out.add(st.rule());
    }

    // -- /flint reload ------------------------------------------------------------------------------

    private static void reload(Flint engine, Style st, List<String> out) {
        // Reload runs before any output is built, so the header can show how long it took.
        Flint.Report r = engine.reload();
        out.add(st.rule());
        out.add(st.header("Reload", r.millis() + " ms"));

        int n = 0;
        // One block per error: its first line marked, the rest indented underneath.
        for (String e : r.errors()) {
            n++;
            // Multi-line errors show the first line marked with the cross and the remaining lines
            // indented in red.
            String[] lines = e.split("\n");
            out.add(" <red>" + st.cross() + " <white>" + esc(lines[0]));
            for (int i = 1; i < lines.length; i++) out.add("   <red>" + esc(lines[i]));
        }

        String scripts = plural(r.loaded(), "script");
        // The summary is green only when there were no errors; otherwise it shows the error count
        // in red.
        if (r.errors().isEmpty()) {
            out.add(" <green>" + st.check() + " <white>" + scripts + " <gray>loaded with no errors");
        } else {
            out.add(" <yellow>" + st.bullet() + " <white>" + scripts
                    + " <gray>loaded, <red>" + plural(n, "error"));
        }
        out.add(st.rule());
    }

    // -- /flint list --------------------------------------------------------------------------------

    /** Every loaded script, hoverable for its imports and commands, clickable for details. */
    private static void list(Flint engine, Style st, List<String> out) {
        out.add(st.rule());
        out.add(st.header("Scripts", String.valueOf(engine.scripts().size())));

        if (engine.scripts().isEmpty()) {
            // The hint shows the actual scripts folder, so an admin can see where files are
            // expected.
            out.add(" <gray>None loaded. Put <white>.fl<gray> files in <white>"
                    + esc(engine.scriptsDir().toString()));
        }

        for (Script s : engine.scripts()) {
            CompiledScript c = s.code;
            String line = " <green>" + st.bullet() + " <white>" + esc(s.name)
                    + " <dark_gray>- <gray>" + plural(c.handlers.size(), "event")
                    + st.dot() + plural(c.commands.size(), "command")
                    + st.dot() + plural(c.timers.size(), "timer");

            StringBuilder hover = new StringBuilder("<gold>" + esc(s.name));
            hover.append("\n<gray>Imports: <white>").append(
                    c.modules.isEmpty() ? "none" : esc(String.join(", ", c.modules)));
            if (!c.commands.isEmpty()) {
                List<String> names = new ArrayList<>();
                for (CompiledScript.CommandDef d : c.commands) names.add("/" + d.name());
                hover.append("\n<gray>Commands: <white>").append(esc(String.join(" ", names)));
            }
            hover.append("\n\n<yellow>Click for details");

            // Clicking runs "/<label> script <name>". A name with spaces still works because
            // script joins every argument after the first.
            out.add(st.run("script " + s.name, hover.toString(), line));
        }
        out.add(st.rule());
    }

    // -- /flint script <name> -----------------------------------------------------------------------

    /** Everything one loaded script registers. */
    private static void script(Flint engine, Style st, List<String> out, String[] args) {
        if (args.length < 2) {
            out.add("<red>Usage: <yellow>/" + st.label + " script <name>");
            return;
        }
        // A name may contain spaces, so take the rest of the line.
        String wanted = String.join(" ", List.of(args).subList(1, args.length));
        Script found = null;
        for (Script s : engine.scripts())
            if (s.name.equalsIgnoreCase(wanted) || s.name.equalsIgnoreCase(wanted + ".fl")) found = s;

        if (found == null) {
            out.add("<red>No loaded script is called <white>" + esc(wanted)
                    + "<red>. Try <yellow>/" + st.label + " list");
            return;
        }
        CompiledScript c = found.code;
        out.add(st.rule());
        // The script name is escaped here because header inserts its title unescaped.
        out.add(st.header(esc(found.name), null));
        out.add(" <gray>Imports: <white>"
                + (c.modules.isEmpty() ? "none" : esc(String.join(", ", c.modules))));
        if (c.persistNames.length > 0)
            out.add(" <gray>Saved variables: <white>" + esc(String.join(", ", c.persistNames)));

        // Handlers for the same event and filter are counted together, in first-seen order. For
        // example, three "on join" blocks show as "join x3".
        Map<String, Integer> events = new LinkedHashMap<>();
        for (CompiledScript.HandlerDef h : c.handlers) {
            String key = h.spec().name + (h.filter() == null ? "" : " \"" + h.filter() + "\"");
            events.merge(key, 1, Integer::sum);
        }
        if (!events.isEmpty()) {
            out.add(" <gold>Events <dark_gray>(" + c.handlers.size() + ")");
            StringBuilder sb = new StringBuilder("   ");
            int i = 0;
            for (Map.Entry<String, Integer> en : events.entrySet()) {
                // The separator goes before every entry except the first.
                if (i++ > 0) sb.append("<dark_gray>, ");
                sb.append("<aqua>").append(esc(en.getKey()));
                if (en.getValue() > 1) sb.append("<dark_gray> x").append(en.getValue());
            }
            out.add(sb.toString());
        }

        if (!c.commands.isEmpty()) {
            out.add(" <gold>Commands <dark_gray>(" + c.commands.size() + ")");
            for (CompiledScript.CommandDef d : c.commands) {
                // Meta values are read as lists of strings, and only the first description and the
                // first permission are shown.
                List<String> desc = d.meta().get("description");
                List<String> perm = d.meta().get("permission");
                String line = "   <yellow>" + esc(Flint.usage(d))
                        + (desc == null || desc.isEmpty() ? "" : " <dark_gray>- <gray>" + esc(desc.get(0)));
                String hover = "<gray>Permission: <white>"
                        + (perm == null || perm.isEmpty() ? "none" : esc(perm.get(0)))
                        + "\n<gray>Aliases: <white>"
                        + esc(String.join(", ", d.meta().getOrDefault("aliases", List.of("none"))));
                out.add(st.hover(hover, line));
            }
        }
        if (!c.timers.isEmpty()) {
            List<String> every = new ArrayList<>();
            // Each timer shows its own interval, so two timers at 20 s show "20s, 20s".
            for (CompiledScript.TimerDef t : c.timers) every.add(duration(t.millis()));
            out.add(" <gold>Timers <dark_gray>(" + c.timers.size() + ") <gray>every <white>"
                    + String.join("<gray>, <white>", every));
        }
        out.add(st.rule());
    }

    /** Whole units only: 1h, 20m, 45s, 3 ticks, or raw milliseconds for anything in between. */
    private static String duration(long millis) {
        // Units are tried from largest to smallest, so 3,600,000 gives "1h" rather than "60m". A
        // value like 1,500 gives "30 ticks" because it is not a whole second. 0 divides evenly by
        // every unit and shows as "0h".
        if (millis % 3_600_000 == 0) return millis / 3_600_000 + "h";
        if (millis % 60_000 == 0) return millis / 60_000 + "m";
        if (millis % 1000 == 0) return millis / 1000 + "s";
        if (millis % 50 == 0) return millis / 50 + " ticks";
        return millis + "ms";
    }

    // -- /flint modules -----------------------------------------------------------------------------

    /** Which modules scripts have imported and which stand idle. */
    private static void modules(Flint engine, Style st, List<String> out) {
        List<String> loaded = engine.modules.loaded();
        // The list is copied before removeAll, so the list returned by names() is left unchanged.
        List<String> idle = new ArrayList<>(engine.modules.names());
        idle.removeAll(loaded);

        out.add(st.rule());
        out.add(st.header("Modules", loaded.size() + " of " + engine.modules.names().size() + " loaded"));

        out.add(" <green>" + st.bullet() + " <gray>Loaded: "
                + (loaded.isEmpty() ? "<dark_gray>none" : chips(engine, st, loaded, "<green>")));
        out.add(" <dark_gray>" + st.bullet() + " <gray>Idle: "
                + (idle.isEmpty() ? "<dark_gray>none" : chips(engine, st, idle, "<dark_gray>")));

        // The hover tip is shown only in fancy mode, since plain chips have no tooltips.
        if (st.fancy()) out.add(" <dark_gray><italic>Hover a module to see what it does.");
        out.add(st.rule());
    }

    /** Module names as hoverable chips, each tooltipped with its description. */
    private static String chips(Flint engine, Style st, List<String> names, String color) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) sb.append("<dark_gray>, ");
            String name = names.get(i);
            // In plain mode hover returns only the coloured name, so module descriptions do not
            // appear.
            sb.append(st.hover("<gold>" + esc(name) + "\n<gray>" + esc(engine.modules.doc(name))
                    + "\n\n<dark_gray>import " + esc(name), color + esc(name)));
        }
        return sb.toString();
    }

    // -- /flint events ------------------------------------------------------------------------------

    /** Which events scripts actually listen to right now. */
    private static void events(Flint engine, Style st, List<String> out) {
        out.add(st.rule());
        int active = 0;
        List<String> lines = new ArrayList<>();
        // Lines are collected first because the header needs the in-use count, which is known only
        // after the loop. Events with no handlers are skipped.
        for (EventSpec spec : engine.allEvents()) {
            // The volatile handlers array is read once, so the count and the line refer to the
            // same array.
            int n = spec.handlers.length;
            if (n == 0) continue;
            active++;
            lines.add(st.hover("<gray>" + esc(spec.doc), " <aqua>" + st.bullet() + " <white>"
                    + esc(spec.name) + " <dark_gray>- <gray>" + plural(n, "handler")));
        }
        out.add(st.header("Events", active + " of " + engine.allEvents().size() + " in use"));
        if (lines.isEmpty()) {
            out.add(" <gray>No script is listening to any event.");
        }
        out.addAll(lines);
        out.add(st.rule());
    }

    // -- /flint addons ------------------------------------------------------------------------------

    /** The plugins that add to Flint, each with the parts it provides. */
    private static void addons(Flint engine, Style st, List<String> out) {
        List<String> names = engine.addons().addons();
        out.add(st.rule());
        out.add(st.header("Addons", String.valueOf(names.size())));
        if (names.isEmpty()) {
            out.add(" <gray>No addon plugins are installed. Developers: see <white>docs/ADDONS.md");
        }
        for (String name : names) {
            Map<String, List<String>> parts = engine.addons().describe(name);
            List<String> counts = new ArrayList<>();
            StringBuilder hover = new StringBuilder("<gold>" + esc(name));
            for (Map.Entry<String, List<String>> en : parts.entrySet()) {
                if (en.getValue().isEmpty()) continue;
                String kind = en.getKey();
                // A count of 1 drops the last character of the key, for example "modules" becomes
                // "module". Keys are therefore expected to be plurals ending in "s".
                counts.add(en.getValue().size() + " "
                        + (en.getValue().size() == 1 ? kind.substring(0, kind.length() - 1) : kind));
                // The first letter of the key is capitalised for the tooltip heading, for example
                // "types" becomes "Types:".
                hover.append("\n<gray>").append(Character.toUpperCase(kind.charAt(0)))
                     .append(kind.substring(1)).append(": <white>")
                     .append(esc(String.join(", ", en.getValue())));
            }
            out.add(st.hover(hover.toString(), " <green>" + st.bullet() + " <white>" + esc(name)
                    + " <dark_gray>- <gray>" + String.join(st.dot(), counts)));
            // Plain mode has no tooltip, so each part is listed on its own indented line.
            if (!st.fancy()) {
                for (Map.Entry<String, List<String>> en : parts.entrySet())
                    if (!en.getValue().isEmpty())
                        out.add("   <gray>" + en.getKey() + ": <white>"
                                + esc(String.join(", ", en.getValue())));
            }
        }
        out.add(st.rule());
    }

    // -- /flint export ------------------------------------------------------------------------------

    /** Writes the {@code flint-syntax.json} file for the VS Code extension into the data folder. */
    private static void export(Flint engine, Style st, List<String> out) {
        Path file = engine.platform.dataDir().resolve("flint-syntax.json");
        try {
            SyntaxExport.write(engine, file);
            out.add(" <green>" + st.check() + " <gray>Wrote <white>" + esc(file.toString()));
            out.add("   <gray>Point the VS Code setting <white>flint.syntaxFile<gray> at it to "
                    + "get completion for addon modules.");
        } catch (IOException | RuntimeException e) {
            out.add(" <red>" + st.cross() + " <white>Could not write " + esc(file.toString())
                    + ": " + esc(String.valueOf(e.getMessage())));
        }
    }

    // -- /flint info --------------------------------------------------------------------------------

    /** Platform, script and module counts, storage and open databases. */
    private static void info(Flint engine, Style st, List<String> out) {
        // Totals are summed over every loaded script.
        int handlers = 0, commands = 0, timers = 0;
        for (Script s : engine.scripts()) {
            handlers += s.code.handlers.size();
            commands += s.code.commands.size();
            timers += s.code.timers.size();
        }
        List<String> dbs = engine.databases.openNames();

        out.add(st.rule());
        out.add(st.header("Info", null));
        out.add(row("Platform", esc(engine.platform.name())));
        out.add(row("Server name", esc(engine.network().serverName())));
        out.add(row("Scripts", engine.scripts().size() + " <dark_gray>(" + plural(handlers, "handler")
                + ", " + plural(commands, "command") + ", " + plural(timers, "timer") + ")"));
        out.add(row("Modules", engine.modules.loaded().size() + " of "
                + engine.modules.names().size() + " loaded"));
        out.add(row("Addons", engine.addons().addons().isEmpty()
                ? "none" : esc(String.join(", ", engine.addons().addons()))));
        out.add(row("Storage", esc(engine.store().describe())));
        out.add(row("Databases", dbs.isEmpty() ? "none open" : esc(String.join(", ", dbs))));
        out.add(row("Scripts folder", esc(engine.scriptsDir().toString())));
        out.add(st.rule());
    }

    /** One {@code key: value} row. */
    private static String row(String key, String value) {
        // The value is inserted as-is, so callers escape any text that did not come from this
        // class.
        return " <gray>" + key + ": <white>" + value;
    }

    /** Outcome lines for a load report. */
    public static List<String> report(Flint.Report r) {
        // This uses no Style, so the output is always plain and carries no hover or click actions.
        // Every line of every error is shown in red.
        List<String> out = new ArrayList<>();
        for (String e : r.errors()) {
            for (String line : e.split("\n")) out.add("<red>" + esc(line));
        }
        out.add((r.errors().isEmpty() ? "<green>" : "<yellow>") + "Loaded " + r.loaded()
                + (r.loaded() == 1 ? " script" : " scripts") + " in " + r.millis() + " ms"
                + (r.errors().isEmpty() ? "" : " with " + r.errors().size() + " error(s)"));
        return out;
    }
}

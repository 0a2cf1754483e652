// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Commands by name, with the "prefix:name" and alias entries; runs and completes command lines. */
public class CommandMap {
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT);
        String name = command.getName().toLowerCase(Locale.ROOT);
        known.put(prefix + ":" + name, command);
        boolean free = known.putIfAbsent(name, command) == null || known.get(name) == command;
        for (String alias : command.getAliases()) {
            alias = alias.toLowerCase(Locale.ROOT);
            known.put(prefix + ":" + alias, command);
            known.putIfAbsent(alias, command);
        }
        command.register(this);
        return free;
    }

    /** The live map of labels to commands; removing entries removes the commands. */
    public Map<String, Command> getKnownCommands() { return known; }

    public Command getCommand(String name) { return known.get(name.toLowerCase(Locale.ROOT)); }

    /** Runs "label args..." for the sender; false when no such command exists. */
    public boolean dispatch(CommandSender sender, String line) {
        // Empty words from doubled or trailing spaces stay in the arguments here, except a lone
        // one, whereas Bukkit's split drops trailing empty words.
        String[] parts = line.split(" ", -1);
        Command c = getCommand(parts[0]);
        if (c == null) return false;
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        if (args.length == 1 && args[0].isEmpty()) args = new String[0];
        try {
            c.execute(sender, parts[0], args);
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            e.printStackTrace();
        }
        return true;
    }

    /** Completions for the last word of a partly typed line; command names for the first word. */
    public List<String> tabComplete(CommandSender sender, String line) {
        int space = line.indexOf(' ');
        List<String> out = new ArrayList<>();
        if (space < 0) {
            // Every matching name is offered whatever the sender's permissions and without a
            // slash. Bukkit skips commands the sender may not run and adds a slash for players.
            for (Map.Entry<String, Command> e : known.entrySet())
                if (!e.getKey().contains(":") && e.getKey().startsWith(line.toLowerCase(Locale.ROOT))) out.add(e.getKey());
            out.sort(null);
            return out;
        }
        Command c = getCommand(line.substring(0, space));
        if (c == null) return out;
        List<String> r = c.tabComplete(sender, line.substring(0, space), line.substring(space + 1).split(" ", -1));
        return r == null ? out : r;
    }
}

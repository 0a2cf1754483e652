// An example addon plugin for the stand-in server: reaches Flint through the services manager.
package dev.flint.stub;

import java.util.List;
import java.util.Locale;

import dev.flint.api.Addon;
import dev.flint.api.AddonEvent;
import dev.flint.api.FlintApi;
import dev.flint.engine.ArgType;
import dev.flint.vm.FlintError;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Adds the module "greetings" (greetings.hello(name)), the event "example.wave" (variables player
 * and times, cancellable), fired by its command /wave [times], and the argument type "color".
 */
public final class ExampleAddon extends JavaPlugin {
    private static final List<String> COLORS = List.of("red", "green", "blue", "yellow");
    private Addon addon;

    @Override public void onEnable() {
        FlintApi api = getServer().getServicesManager().load(FlintApi.class);
        if (api == null) {
            getLogger().warning("Flint is not running");
            return;
        }
        addon = api.addon("example");
        addon.module("greetings", "Friendly words.", m -> m
                .fn("hello", "(name)", "A greeting for the name.", (f, a) -> "Hello, " + a[0] + "!"));
        AddonEvent wave = addon.event("example.wave", "A player waved with /wave.", true, "player:player", "times:number");
        addon.argType("color", new ArgType() {
            @Override public Object parse(Object sender, String input) {
                String c = input.toLowerCase(Locale.ROOT);
                if (!COLORS.contains(c)) throw new FlintError("'" + input + "' is not a color: " + String.join(", ", COLORS));
                return c;
            }

            @Override public List<String> complete(Object sender, String prefix) {
                return COLORS.stream().filter(c -> c.startsWith(prefix.toLowerCase(Locale.ROOT))).toList();
            }
        });
        getServer().getCommandMap().register("example", new Command("wave", "Wave at everyone.", "/wave [times]", List.of()) {
            @Override public boolean execute(CommandSender sender, String label, String[] args) {
                if (!(sender instanceof Player p)) return true;
                int times = args.length > 0 ? Integer.parseInt(args[0]) : 1;
                boolean cancelled = wave.fire(p, p, times);
                p.sendMessage(cancelled ? "Your wave was stopped." : "You wave " + times + " times.");
                return true;
            }
        });
    }

    @Override public void onDisable() {
        if (addon != null) addon.unregister();
    }
}

/*
 * Paper plugin entry point that creates the platform and the Flint engine and links them both
 * ways. It registers the engine's types, display hook, addon API service and plugin messaging
 * channel, then starts the scripts, on the global region scheduler where one exists. Commands and
 * tab completion go to Admin, but only after the engine has started.
 */
package dev.flint.paper;

import dev.flint.engine.Admin;
import dev.flint.engine.Flint;
import dev.flint.net.Network;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The Paper entry point of Flint. */
public final class FlintPaper extends JavaPlugin {

    private PaperPlatform platform;
    private Flint engine;

    @Override
    public void onEnable() {
        platform = new PaperPlatform(this);
        engine = new Flint(platform);
        // The platform is built before the engine, so its back-reference is filled in afterwards.
        platform.engine = engine;

        PaperTypes.register(engine, this);
        dev.flint.vm.Display.add(PaperTypes::display);
        getServer().getServicesManager().register(dev.flint.api.FlintApi.class, engine.addons(), this, org.bukkit.plugin.ServicePriority.Normal);

        getServer().getMessenger().registerOutgoingPluginChannel(this, Network.CHANNEL);
        getServer().getMessenger().registerIncomingPluginChannel(this, Network.CHANNEL, platform.network);

        // start the scripts on the global region scheduler where it exists
        try {
            // Servers without a global region scheduler throw or fail to link here, so the scripts
            // start inline instead.
            getServer().getGlobalRegionScheduler().run(this, task -> startScripts());
        } catch (RuntimeException | LinkageError ignored) {
            startScripts(); // no region scheduler available
        }
    }

    private void startScripts() {
        var report = engine.start();
        for (String line : Admin.report(report)) {
            // Strips MiniMessage tags for the console log and turns escaped \< back into a plain
            // <.
            String plain = net.kyori.adventure.text.minimessage.MiniMessage.miniMessage().stripTags(line).replace("\\<", "<");
            if (line.startsWith("<red>")) getLogger().severe(plain);
            else getLogger().info(plain);
        }
        if (engine.addons().addons().size() > 0) getLogger().info("Addons: " + String.join(", ", engine.addons().addons()));
    }

    @Override
    public void onDisable() {
        // The engine can be null if onEnable failed before creating it.
        if (engine != null) engine.shutdown();
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true marks the command as handled, so the server prints no usage text.
        if (!engine.started()) { sender.sendMessage("Flint is still starting."); return true; }
        for (String line : Admin.run(engine, label, args, sender instanceof Player)) {
            sender.sendMessage(net.kyori.adventure.text.minimessage.MiniMessage.miniMessage().deserialize(line));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return engine.started() ? Admin.complete(engine, args) : List.of();
    }
}

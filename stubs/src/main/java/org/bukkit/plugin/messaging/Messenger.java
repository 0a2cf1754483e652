// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.plugin.messaging;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Which plugin sends and receives on which plugin-message channel. */
public class Messenger {
    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {}

    private final Map<String, Plugin> outgoing = new ConcurrentHashMap<>();
    private final Set<Incoming> incoming = ConcurrentHashMap.newKeySet();

    /**
     * One plugin is kept per channel, so a second plugin replaces the first, while Bukkit's
     * messenger lets several plugins share an outgoing channel.
     */
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.put(channel, plugin); }

    public void unregisterOutgoingPluginChannel(Plugin plugin) { outgoing.values().removeIf(p -> p == plugin); }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Incoming(plugin, channel, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin) { incoming.removeIf(i -> i.plugin() == plugin); }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) { return outgoing.get(channel) == plugin; }

    /** The channels some plugin sends on. */
    public Set<String> getOutgoingChannels() { return Set.copyOf(outgoing.keySet()); }

    /** Delivers a message that arrived through a player's connection. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Incoming i : incoming)
            if (i.channel().equals(channel) && i.plugin().isEnabled())
                i.listener().onPluginMessageReceived(channel, source, message);
    }
}

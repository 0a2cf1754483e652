package dev.flint.paper;

import dev.flint.net.Network;
import dev.flint.store.Json;
import dev.flint.vm.FlintError;
import dev.flint.vm.Values;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * The Bukkit side of the network API. Outbound packets are sent through the
 * first online player listening on the channel -- Bukkit plugin messaging needs
 * a carrier -- and queued while there is none, flushed on the next send or hello.
 */
final class PaperNetwork implements Network, PluginMessageListener {

    /**
     * When full, the oldest packet is dropped to make room.
     */
    private static final int MAX_QUEUE = 200;

    private final FlintPaper plugin;
    private final PaperPlatform platform;
    private final ConcurrentLinkedDeque<byte[]> queue = new ConcurrentLinkedDeque<>();
    /**
     * Stays "unknown" until a hello arrives. Volatile because the message thread writes it while
     * others read it.
     */
    private volatile String name = "unknown";
    private volatile List<String> servers = List.of();

    PaperNetwork(FlintPaper plugin, PaperPlatform platform) {
        this.plugin = plugin;
        this.platform = platform;
    }

    @Override public String serverName() { return name; }
    @Override public List<String> servers() { return servers; }

    /** Sends a framed packet through some online player. False if nobody
     *  online can carry it. */
    private boolean dispatch(byte[] data) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Only a player whose client registered the channel can carry the message.
            if (p.getListeningPluginChannels().contains(CHANNEL)) {
                p.sendPluginMessage(plugin, CHANNEL, data);
                return true;
            }
        }
        return false;
    }

    @Override public synchronized void send(String target, String channel, String json) {
        byte[] data = Network.encode(new Packet(target, name, channel, json));
        // Oversized packets are refused before queueing.
        if (data.length > MAX_BYTES) throw new FlintError("network message is too large");
        // Sends directly only when nothing is waiting; otherwise it would overtake older packets.
        if (queue.isEmpty() && dispatch(data)) return;
        if (queue.size() >= MAX_QUEUE) queue.pollFirst();     // drop the oldest
        queue.addLast(data);
        // A carrier may have joined since the queue last stalled.
        flush();
    }

    /** Sends queued packets in order; stops at the first that cannot be sent,
     *  so order is preserved. Synchronized with send, so no packet is sent twice or lost. */
    private synchronized void flush() {
        byte[] data;
        while ((data = queue.peekFirst()) != null) {
            if (!dispatch(data)) return;
            // A packet is removed only once sent, so a failed one stays first in line.
            queue.pollFirst();
        }
    }

    @Override public void connect(Object player, String server) {
        if (!(player instanceof Player p))
            throw new FlintError("network.connect needs a player");
        Map<String, Object> m = Values.map();
        m.put("player", p.getUniqueId().toString());
        m.put("server", server);
        send(PROXY, CONNECT, Json.encode(m));
    }

    // ---- inbound ----------------------------------------------------------

    @Override public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!CHANNEL.equals(channel)) return;
        Packet p = Network.decode(message);
        if (p == null) return;

        if (p.channel().equals(HELLO)) {
            try {
                Object info = Json.decode(p.json());
                if (info instanceof Map<?, ?> m) {
                    // Only fields present and of the right type are updated.
                    if (m.get("name") instanceof String s) name = s;
                    if (m.get("servers") instanceof java.util.Collection<?> c) {
                        List<String> list = new java.util.ArrayList<>();
                        // Servers are iterated over a snapshot and kept as strings.
                        for (Object o : c.toArray()) list.add(String.valueOf(o));
                        servers = List.copyOf(list);
                    }
                }
            } catch (RuntimeException ignored) { }
            // A hello means a carrier is online, so anything queued goes out now, even if the
            // hello was malformed.
            flush();
            return;
        }
        // Other channels prefixed with "flint:" are control traffic and never reach scripts.
        if (p.channel().startsWith("flint:")) return;       // other control traffic

        platform.engine.networkMessage(p.source(), p.channel(), p.json());
    }
}

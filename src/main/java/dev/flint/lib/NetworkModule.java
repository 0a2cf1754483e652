/*
 * Gives scripts functions that send JSON messages between servers, query the server names known to
 * the proxy and move players between servers, all through e.platform.network(). The send, proxy
 * and broadcast functions differ only in target: a server name, Network.PROXY or Network.ALL. All
 * three pass through the private send, which checks the channel and size before handing over the
 * encoded text.
 */
package dev.flint.lib;

import dev.flint.engine.Flint;
import dev.flint.engine.FlintModule;
import dev.flint.net.Network;
import dev.flint.vm.FlintError;
import dev.flint.vm.Values;

/**
 * Server-to-server messages, relayed by the Velocity proxy.
 */
final class NetworkModule extends FlintModule {

	NetworkModule(Flint e) {
		super("network");
		fn("send", "(target, channel, [data])",
			"Sends a message to a server by name, or to \"proxy\". Received with: on network.message \"channel\":",
			(f, a) -> {
				send(e, Values.text(a[0]), a[1], a.length > 2 ? a[2] : null);
				return null;
			});
		fn("proxy", "(channel, [data])", "Sends a message to the Velocity proxy.",
			(f, a) -> {
				send(e, Network.PROXY, a[0], a.length > 1 ? a[1] : null);
				return null;
			});
		fn("broadcast", "(channel, [data])", "Sends a message to every other server and the proxy.",
			(f, a) -> {
				send(e, Network.ALL, a[0], a.length > 1 ? a[1] : null);
				return null;
			});
		fn("server", "()", "Name of this server as the proxy knows it (\"proxy\" on Velocity).",
			(f, a) -> e.platform.network().serverName());
		fn("servers", "()", "Names of all servers registered on the proxy.",
			(f, a) -> Values.list(e.platform.network().servers()));
		fn("connect", "(player, server)", "Moves a player to another server.",
			(f, a) -> {
				// A none player is rejected here; the server name is passed as text.
				if (a[0] == null) throw new FlintError("network.connect: player is none");
				e.platform.network().connect(a[0], Values.text(a[1]));
				return null;
			});
	}

	/** Checks the channel name and message size, then sends the data as JSON. */
	private static void send(Flint e, String target, Object channel, Object data) {
		String ch = Values.text(channel);
		// The flint: prefix is reserved, so scripts cannot send on such channels.
		if (ch.startsWith("flint:")) {
			throw new FlintError("channel names starting with 'flint:' are reserved");
		}
		String json = dev.flint.store.Json.encode(data);
		// The limit counts UTF-8 bytes, not characters: 10000 characters of 3 bytes each encode to
		// 30000 bytes and are refused.
		if (json.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 29_488) {
			throw new FlintError("network message is too large (limit is about 29488 bytes); "
				+ "store big data in a database and send its key");
		}
		e.platform.network().send(target, ch, json);
	}
}

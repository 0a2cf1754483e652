/*
 * Registers a group of script modules with the engine and implements three of them: boss bars,
 * keyed cooldowns and HTTP requests. register hands each module's name, description and factory to
 * e.modules, and also runs MoreModules.register so those modules are registered in the same pass.
 * A boss bar pairs an Adventure BossBar with the audiences it has been shown to, and the module
 * tracks every bar it creates so reset() and onUnload() can hide them all. Cooldowns keep an end
 * time in milliseconds for each key. The HTTP functions build requests through one lazily created
 * java.net.http client, and each request is passed to f.await.
 */
package dev.flint.lib;

import dev.flint.engine.Flint;
import dev.flint.engine.FlintModule;
import dev.flint.store.Json;
import dev.flint.vm.FlintError;
import dev.flint.vm.Values;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.audience.Audience;

/**
 * Boss bars, simple cooldowns and HTTP requests.
 */
public final class ExtraModules {

	private ExtraModules() {}

	/**
	 * Factories are passed rather than instances; the bossbars, storage, network and db factories
	 * capture the engine e, while the others need no engine.
	 */
	public static void register(Flint e) {
		e.modules.register("bossbars",
			"Boss bars at the top of the screen: progress, countdowns, announcements.",
			() -> new BossBarsModule(e));
		e.modules.register("cooldowns",
			"Simple cooldowns keyed by any text, e.g. \"heal:\" + player.uuid.",
			CooldownsModule::new);
		MoreModules.register(e);
		e.modules.register("http",
			"HTTP requests to web APIs and webhooks. Requests never block the server.",
			HttpModule::new);
		e.modules.register("storage", "Simple persistent data shared by all scripts, saved on the autosave interval.", () -> new StorageModule(e));
		e.modules.register("network", "Messages between the servers behind the proxy.", () -> new NetworkModule(e));
		e.modules.register("db", "Databases from config.properties: db.get(\"main\").", () -> new DbModule(e));
		e.modules.register("time", "The current time and readable durations.", TimeModule::new);
	}

	// ─── boss bars ──────────────────────────────────────────────────────────

	/** One script-owned boss bar and everyone it is currently shown to. */
	public static final class Bar {
		/**
		 * The Adventure bar that players actually see; the title, progress, colour and style
		 * setters write straight into it.
		 */
		final net.kyori.adventure.bossbar.BossBar bar;
		/**
		 * The script value the title was built from, kept so the title property returns what the
		 * script assigned rather than a rendered component.
		 */
		Object title;
		/**
		 * Audiences this bar was shown to; weak keys let a player object that is no longer
		 * referenced drop out, and the synchronized map keeps adds from show apart from removals
		 * in hide.
		 */
		final Set<Audience> viewers =
			Collections.newSetFromMap(Collections.synchronizedMap(new java.util.WeakHashMap<>()));

		Bar(net.kyori.adventure.bossbar.BossBar bar, Object title) {
			this.bar = bar;
			this.title = title;
		}

		/**
		 * Iterates a copy so hiding cannot collide with another thread changing the set, then
		 * forgets every viewer; the bar itself stays usable and can be shown again.
		 */
		void hideAll() {
			for (Audience a : List.copyOf(viewers)) a.hideBossBar(bar);
			viewers.clear();
		}

		@Override
		public String toString() {
			return "bossbar";
		}
	}

	/**
	 * Maps script style names to overlays, where the numbers are segment counts; the style getter
	 * searches this map in reverse.
	 */
	private static final Map<String, net.kyori.adventure.bossbar.BossBar.Overlay> STYLES = Map.of(
		"solid", net.kyori.adventure.bossbar.BossBar.Overlay.PROGRESS,
		"6", net.kyori.adventure.bossbar.BossBar.Overlay.NOTCHED_6,
		"10", net.kyori.adventure.bossbar.BossBar.Overlay.NOTCHED_10,
		"12", net.kyori.adventure.bossbar.BossBar.Overlay.NOTCHED_12,
		"20", net.kyori.adventure.bossbar.BossBar.Overlay.NOTCHED_20);

	private static net.kyori.adventure.bossbar.BossBar.Color color(Object v) {
		try {
			// The colour lookup is case-insensitive through uppercasing, so "red" becomes RED; a
			// name that is not a constant throws, and the error is rewrapped with the list of
			// choices.
			return net.kyori.adventure.bossbar.BossBar.Color.valueOf(Values.text(v).toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException ex) {
			throw new FlintError("unknown boss bar colour '" + v
				+ "' (pink, blue, red, green, yellow, purple, white)");
		}
	}

	private static net.kyori.adventure.bossbar.BossBar.Overlay style(Object v) {
		// A script number such as 6 arrives as a Double and is formatted with Values.fmt to match
		// the "6" key; text is lowercased so "SOLID" finds "solid".
		String key = v instanceof Double d ? Values.fmt(d) : Values.text(v).toLowerCase(Locale.ROOT);
		net.kyori.adventure.bossbar.BossBar.Overlay s = STYLES.get(key);
		if (s == null) {
			throw new FlintError("unknown boss bar style '" + v + "' (solid, 6, 10, 12, 20)");
		}
		return s;
	}

	/** Clamps a number to the 0 to 1 range a boss bar accepts. */
	private static float progress(Object v) {
		// For example, 1.5 becomes 1 and -0.2 becomes 0.
		return (float) Math.max(0, Math.min(1, Values.num(v)));
	}

	private static Audience audience(Object v) {
		// Anything that is not an Adventure Audience, including none, is rejected, with the
		// value's script text in the message.
		if (v instanceof Audience au) return au;
		throw new FlintError("expected a player but got " + (v == null ? "none" : Values.str(v)));
	}

	static final class BossBarsModule extends FlintModule {
		/**
		 * The bars are tracked so reset() can hide them. The set holds them strongly: a bar a script
		 * no longer refers to may still be shown to players.
		 */
		private final Set<Bar> bars = Collections.synchronizedSet(new java.util.LinkedHashSet<>());

		BossBarsModule(Flint e) {
			super("bossbars");
			fn("create", "(title, [progress], [color], [style])",
				"Creates a boss bar. Progress is 0 to 1; colours are pink, blue, red, green, yellow, "
					+ "purple, white; styles are solid, 6, 10, 12, 20.",
				(f, a) -> {
					// Missing or none arguments fall back to a full bar (1), white and a solid
					// overlay; a[0] is kept as the raw title so the title property can hand it
					// back.
					Bar bar = new Bar(net.kyori.adventure.bossbar.BossBar.bossBar(
						e.component(a[0]),
						a.length > 1 && a[1] != null ? progress(a[1]) : 1f,
						a.length > 2 && a[2] != null ? color(a[2])
							: net.kyori.adventure.bossbar.BossBar.Color.WHITE,
						a.length > 3 && a[3] != null ? style(a[3])
							: net.kyori.adventure.bossbar.BossBar.Overlay.PROGRESS), a[0]);
					// Tracked for reset(); a bar leaves this set only when reset or unload clears
					// it.
					bars.add(bar);
					return bar;
				});
			// The bossbar script type is registered only while Bar's resolved type has no methods
			// yet, so a later BossBarsModule skips it, and locking e.types keeps two modules from
			// registering at once. The property and method lambdas capture the e of the module
			// that registered them.
			synchronized (e.types) {
				if (e.types.resolve(Bar.class).methods.isEmpty()) e.types.register("bossbar", Bar.class,
				"A boss bar from the bossbars module.",
				b -> b
					.prop("title", "text", "Text on the bar. Assign to change it for everyone watching.",
						bar -> bar.title,
						(bar, v) -> {
							// The raw value is stored first so reading title returns it, then the
							// rendered component is pushed to the bar for all viewers.
							bar.title = v;
							bar.bar.name(e.component(v));
						})
					.prop("progress", "number", "How full the bar is, 0 to 1.",
						bar -> (double) bar.bar.progress(), (bar, v) -> bar.bar.progress(progress(v)))
					.prop("color", "text", "pink, blue, red, green, yellow, purple or white.",
						bar -> bar.bar.color().name().toLowerCase(Locale.ROOT),
						(bar, v) -> bar.bar.color(color(v)))
					.prop("style", "text", "solid, or 6, 10, 12, 20 for that many segments.",
						bar -> {
							// Reverse lookup of the current overlay in STYLES; "solid" is returned
							// if no entry matches.
							for (Map.Entry<String, net.kyori.adventure.bossbar.BossBar.Overlay> en : STYLES.entrySet()) {
								if (en.getValue() == bar.bar.overlay()) return en.getKey();
							}
							return "solid";
						}, (bar, v) -> bar.bar.overlay(style(v)))
					.prop("viewers", "number", "How many players currently see the bar.",
						bar -> bar.viewers.size())
					.method("show", "(player)",
						"Shows the bar to a player (or a list of players).",
						(bar, f, a) -> {
							// A collection is copied with toArray and each element is shown in
							// turn, while a single player is wrapped in a one-element array. If an
							// element is not a player, the error comes after the earlier ones have
							// already been shown.
							for (Object o : a[0] instanceof Collection<?> c ? c.toArray() : new Object[]{a[0]}) {
								Audience who = audience(o);
								who.showBossBar(bar.bar);
								bar.viewers.add(who);
							}
							return null;
						})
					.method("hide", "([player])",
						"Hides the bar from one player, or from everyone.",
						(bar, f, a) -> {
							// No argument, or none, hides the bar from every viewer.
							if (a.length == 0 || a[0] == null) {
								bar.hideAll();
							} else {
								Audience who = audience(a[0]);
								who.hideBossBar(bar.bar);
								bar.viewers.remove(who);
							}
							return null;
						}));
			}
		}

		@Override
		public void reset() {
			// A copy of the tracked bars is walked so hideAll runs without holding the set; the
			// set is then emptied, so bars created before the reset are no longer tracked.
			for (Bar b : List.copyOf(bars)) b.hideAll();
			bars.clear();
		}

		@Override
		public void onUnload() {
			// Unloading hides every bar, just as a reset does.
			reset();
		}
	}

	// ─── cooldowns ──────────────────────────────────────────────────────────

	static final class CooldownsModule extends FlintModule {
		/**
		 * Maps each cooldown key to the epoch millisecond at which it ends; a key whose time has
		 * passed may stay in the map until it is pruned or overwritten.
		 */
		private final Map<String, Long> until = new java.util.concurrent.ConcurrentHashMap<>();

		CooldownsModule() {
			super("cooldowns");
			fn("ready", "(key, duration)",
				"True if the cooldown is over, and starts it again. "
					+ "Use: if not cooldowns.ready(\"heal:\" + player.uuid, 30 seconds): return",
				(f, a) -> {
					String key = Values.str(a[0]);
					long now = System.currentTimeMillis();
					Long end = until.get(key);
					// While the cooldown is still running this returns false without restarting
					// it, so repeated calls during the cooldown do not extend it.
					if (end != null && end > now) return false;
					// Expired entries are pruned only when the map holds more than 20000 keys,
					// which keeps the common path to a single get and put.
					if (until.size() > 20_000) until.values().removeIf(v -> v <= now);
					// When the cooldown is over or was never started, the new end time is now plus
					// the duration in milliseconds, and the caller gets true.
					until.put(key, now + Values.millis(a[1]));
					return true;
				});
			fn("start", "(key, duration)", "Starts (or restarts) a cooldown without checking it.",
				(f, a) -> {
					// Overwrites any end time, so start also restarts a running cooldown.
					until.put(Values.str(a[0]), System.currentTimeMillis() + Values.millis(a[1]));
					return null;
				});
			fn("active", "(key)", "True while the cooldown is still running.",
				(f, a) -> left(Values.str(a[0])) > 0);
			fn("left", "(key)", "Seconds left on a cooldown (0 when it is over). Good with time.pretty().",
				(f, a) -> Math.ceil(left(Values.str(a[0])) / 1000.0));
			fn("clear", "(key)", "Ends a cooldown now.",
				(f, a) -> until.remove(Values.str(a[0])) != null);
		}

		/**
		 * Remaining milliseconds, never negative; 0 for an unknown key or for one whose end has
		 * passed.
		 */
		private long left(String key) {
			Long end = until.get(key);
			return end == null ? 0 : Math.max(0, end - System.currentTimeMillis());
		}
	}

	// ─── http ───────────────────────────────────────────────────────────────

	/** HTTP requests for web APIs and webhooks. One shared client. */
	static final class HttpModule extends FlintModule {
		/**
		 * Created on first use by client(); volatile so that a fully built client is visible to
		 * other threads.
		 */
		private volatile java.net.http.HttpClient client;

		HttpModule() {
			super("http");
			fn("get", "(url, [headers])", "GET request. Returns a response with status, ok, body and headers.",
				(f, a) -> f.await(() -> send("GET", a[0], null, a.length > 1 ? a[1] : null)));
			fn("post", "(url, [body], [headers])",
				"POST request. A map or list body is sent as JSON; anything else as text.",
				(f, a) -> f.await(() -> send("POST", a[0],
					a.length > 1 ? a[1] : null, a.length > 2 ? a[2] : null)));
			fn("request", "(method, url, [body], [headers])",
				"Request with any method: PUT, PATCH, DELETE...",
				(f, a) -> f.await(() -> send(Values.text(a[0]).toUpperCase(Locale.ROOT), a[1],
					a.length > 2 ? a[2] : null, a.length > 3 ? a[3] : null)));
			fn("json", "(url, [headers])",
				"GET request that returns the decoded JSON body. Fails if the status is not 2xx.",
				(f, a) -> f.await(() -> {
					Map<String, Object> r = send("GET", a[0], null, a.length > 1 ? a[1] : null);
					// Only statuses 200 to 299 pass; send stores the status as a Double, hence the
					// cast before formatting.
					if (!Boolean.TRUE.equals(r.get("ok"))) {
						throw new FlintError("HTTP " + Values.fmt((Double) r.get("status"))
							+ " from " + String.valueOf(a[0]));
					}
					return Json.decode((String) r.get("body"));
				}));
		}

		/**
		 * Double-checked locking: the volatile field is read once outside the lock and again
		 * inside it, so only one client is built even when several requests start together.
		 */
		private java.net.http.HttpClient client() {
			java.net.http.HttpClient c = client;
			if (c == null) {
				synchronized (this) {
					c = client;
					if (c == null) {
						// Connections must open within 10 seconds, and redirects follow the JDK's
						// NORMAL policy, which follows them except from https to http.
						c = java.net.http.HttpClient.newBuilder()
							.connectTimeout(java.time.Duration.ofSeconds(10))
							.followRedirects(java.net.http.HttpClient.Redirect.NORMAL)
							.build();
						client = c;
					}
				}
			}
			return c;
		}

		private Map<String, Object> send(String method, Object url, Object body, Object headers)
			throws Exception {
			java.net.URI uri;
			try {
				// URI.create throws IllegalArgumentException on malformed text, which is rewrapped
				// as a script error.
				uri = java.net.URI.create(Values.text(url));
			} catch (IllegalArgumentException ex) {
				throw new FlintError("invalid URL '" + url + "'");
			}
			String scheme = uri.getScheme();
			// Only http and https URIs pass; a URL without a scheme, such as "host/path", has a
			// null scheme and is rejected.
			if (scheme == null || !(scheme.equals("http") || scheme.equals("https"))) {
				throw new FlintError("URL must start with http:// or https://");
			}
			// Each request must complete within 15 seconds; the default User-Agent is set first so
			// that a script header can replace it.
			java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(uri)
				.timeout(java.time.Duration.ofSeconds(15))
				.header("User-Agent", "Flint");
			// Maps and lists are encoded as JSON and labelled application/json, other bodies are
			// sent as their script text, and none sends no body.
			boolean json = body instanceof Map || body instanceof Collection;
			String text = body == null ? null : json ? Json.encode(body) : Values.str(body);
			if (json) b.header("Content-Type", "application/json");
			if (headers instanceof Map<?, ?> m) {
				for (Map.Entry<?, ?> en : m.entrySet()) {
					try {
						// setHeader replaces any earlier value, so script headers override
						// User-Agent and Content-Type; the JDK rejects restricted names such as
						// Host with IllegalArgumentException.
						b.setHeader(String.valueOf(en.getKey()), Values.str(en.getValue()));
					} catch (IllegalArgumentException ex) {
						throw new FlintError("header '" + en.getKey() + "' cannot be set");
					}
				}
			} else if (headers != null) throw new FlintError("headers must be a map");
			try {
				// Builder.method validates the method token, so an invalid name surfaces here as a
				// script error.
				b.method(method, text == null
					? java.net.http.HttpRequest.BodyPublishers.noBody()
					: java.net.http.HttpRequest.BodyPublishers.ofString(text));
			} catch (IllegalArgumentException ex) {
				throw new FlintError("invalid HTTP method '" + method + "'");
			}
			java.net.http.HttpResponse<String> r;
			try {
				// The response body is read in full as a String; an I/O failure becomes a script
				// error naming the host, and the exception's class name stands in when there is no
				// message.
				r = client().send(b.build(), java.net.http.HttpResponse.BodyHandlers.ofString());
			} catch (IOException ex) {
				throw new FlintError("request to " + uri.getHost() + " failed: "
					+ (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
			}
			Map<String, Object> out = Values.map();
			// Status is a double because script numbers are doubles; ok is true for 200 to 299, so
			// 204 is ok and 304 is not.
			out.put("status", (double) r.statusCode());
			out.put("ok", r.statusCode() >= 200 && r.statusCode() < 300);
			out.put("body", r.body());
			Map<String, Object> hs = Values.map();
			// Header names are lowercased and repeated values are joined with ", ", so two
			// Set-Cookie headers become one "set-cookie" entry.
			r.headers().map().forEach((k, v) -> hs.put(k.toLowerCase(Locale.ROOT), String.join(", ", v)));
			out.put("headers", hs);
			return out;
		}
	}
}

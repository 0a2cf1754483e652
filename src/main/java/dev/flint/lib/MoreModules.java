/*
 * Registers and implements three further script modules: sandboxed text and JSON files, regular
 * expressions with a cache of compiled patterns, and reflective access to Java classes. Each
 * module's constructor defines its script functions with fn. The file functions check the path and
 * prepare any text before passing only the disk work to f.await, so bad paths and values fail on
 * the calling side. Every regex function goes through pattern(), which compiles and caches each
 * source string. The java functions depend on the engine's javaAccess flag and on the platform
 * class loader.
 */
package dev.flint.lib;

import dev.flint.engine.Flint;
import dev.flint.engine.FlintModule;
import dev.flint.store.Json;
import dev.flint.vm.FlintError;
import dev.flint.vm.Values;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Smaller module sets registered together with {@link ExtraModules}. */
final class MoreModules {

	private MoreModules() {}

	static void register(Flint e) {
		e.modules.register("files",
			"Read and write text and JSON files in the plugin's 'files' folder, without blocking the server.",
			() -> new FilesModule(e));
		e.modules.register("regex",
			"Regular expressions: match, find, replace and split text.",
			RegexModule::new);
		e.modules.register("java",
			"Direct access to Java classes of the server and other plugins, for anything Flint has no module for.",
			() -> new JavaModule(e));
	}

	// ─── files ──────────────────────────────────────────────────────────────

	/** File access inside the {@code files} folder of the data folder. Paths are sandboxed there. */
	static final class FilesModule extends FlintModule {
		/**
		 * The engine whose platform data folder is the root of every path.
		 */
		private final Flint engine;

		FilesModule(Flint e) {
			super("files");
			engine = e;
			fn("read", "(path)", "Text of a file, or none if it does not exist.",
				(f, a) -> {
					// The path is checked before f.await, so an escaping or invalid path fails at
					// once; a missing or non-regular file reads as none.
					Path p = path(a[0]);
					return f.await(() -> Files.isRegularFile(p)
						? Files.readString(p, StandardCharsets.UTF_8) : null);
				});
			fn("lines", "(path)", "Lines of a file as a list (empty if it does not exist).",
				(f, a) -> {
					Path p = path(a[0]);
					return f.await(() -> Values.list(Files.isRegularFile(p)
						? Files.readAllLines(p, StandardCharsets.UTF_8) : List.of()));
				});
			fn("write", "(path, text)", "Writes a file, replacing what was there. Folders are created as needed.",
				(f, a) -> {
					Path p = path(a[0]);
					// The text is converted before f.await, so only the disk work runs inside it.
					String text = Values.str(a[1]);
					return f.await(() -> {
						// Missing parent folders are created first; writeString then truncates and
						// replaces any existing file.
						parents(p);
						Files.writeString(p, text, StandardCharsets.UTF_8);
						return null;
					});
				});
			fn("append", "(path, text)", "Adds a line to the end of a file. Good for logs.",
				(f, a) -> {
					Path p = path(a[0]);
					// The platform line separator is added, so each call appends one line.
					String text = Values.str(a[1]) + System.lineSeparator();
					return f.await(() -> {
						parents(p);
						// CREATE with APPEND makes a new file when none exists and otherwise
						// writes after the current end.
						Files.writeString(p, text, StandardCharsets.UTF_8,
							java.nio.file.StandardOpenOption.CREATE,
							java.nio.file.StandardOpenOption.APPEND);
						return null;
					});
				});
			fn("read_json", "(path, [default])",
				"Decoded JSON content of a file, or the default if it does not exist.",
				(f, a) -> {
					Path p = path(a[0]);
					// With no default argument, a missing file yields none.
					Object def = a.length > 1 ? a[1] : null;
					return f.await(() -> Files.isRegularFile(p)
						? Json.decode(Files.readString(p, StandardCharsets.UTF_8)) : def);
				});
			fn("write_json", "(path, value)",
				"Writes a value (map, list...) to a file as readable JSON.",
				(f, a) -> {
					Path p = path(a[0]);
					// Encoding happens before f.await, so a value Json.pretty cannot handle fails
					// without touching the file.
					String text = Json.pretty(a[1]);
					return f.await(() -> {
						parents(p);
						Files.writeString(p, text, StandardCharsets.UTF_8);
						return null;
					});
				});
			fn("exists", "(path)", "True if the file or folder exists.",
				(f, a) -> Files.exists(path(a[0])));
			fn("delete", "(path)", "Deletes a file or an empty folder. Returns true if something was deleted.",
				(f, a) -> {
					Path p = path(a[0]);
					// deleteIfExists gives false when nothing is there and fails for a folder that
					// still has entries.
					return f.await(() -> Files.deleteIfExists(p));
				});
			fn("list", "([folder])", "Names of the files and folders in a folder (folders end with /).",
				(f, a) -> {
					// With no folder argument, the files folder itself is listed.
					Path p = a.length > 0 && a[0] != null ? path(a[0]) : base();
					return f.await(() -> {
						List<Object> out = Values.list();
						// A missing path or a plain file gives an empty list.
						if (!Files.isDirectory(p)) return out;
						List<String> names = new ArrayList<>();
						try (java.util.stream.Stream<Path> s = Files.list(p)) {
							// Folder names get a trailing slash; try-with-resources closes the
							// stream, and the names are sorted before they are returned.
							s.forEach(x -> names.add(x.getFileName() + (Files.isDirectory(x) ? "/" : "")));
						}
						Collections.sort(names);
						out.addAll(names);
						return out;
					});
				});
		}

		private Path base() {
			// Absolute and normalized, so the startsWith check in path() compares like with like.
			return engine.platform.dataDir().resolve("files").toAbsolutePath().normalize();
		}

		/** Resolves a script-supplied path inside the files folder; '..' cannot escape it. */
		private Path path(Object v) {
			// Backslashes become slashes so that Windows-style input resolves the same way.
			String raw = Values.text(v).replace('\\', '/');
			Path base = base();
			Path p;
			try {
				// resolve with an absolute argument returns that argument, and normalize folds
				// away .. segments: "logs/../a.txt" becomes files/a.txt, while "../x" lands beside
				// the folder.
				p = base.resolve(raw).normalize();
			} catch (RuntimeException ex) {
				throw new FlintError("invalid file path '" + raw + "'");
			}
			// Anything outside base is refused, and a leading slash is refused even when the
			// absolute path lies inside the files folder, so scripts must use relative paths.
			if (!p.startsWith(base) || raw.startsWith("/")) {
				throw new FlintError("'" + raw + "' is outside the files folder");
			}
			return p;
		}

		private static void parents(Path p) throws IOException {
			// A bare name still has base as its parent, so the files folder itself is created on
			// the first write.
			if (p.getParent() != null) Files.createDirectories(p.getParent());
		}
	}

	// ─── regex ──────────────────────────────────────────────────────────────

	/** Regex helpers. Compiled patterns are cached. */
	static final class RegexModule extends FlintModule {
		/** Recently used patterns, compiled; at most 256 are kept. */
		private final Map<String, Pattern> cache = Collections.synchronizedMap(
			new LinkedHashMap<String, Pattern>(64, 0.75f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, Pattern> e) {
					// Checked after each put. Access order (the true argument) means the least
					// recently used pattern is dropped when a 257th is added, and the synchronized
					// wrapper is needed because even get reorders an access-ordered map.
					return size() > 256;
				}
			});

		RegexModule() {
			super("regex");
			fn("matches", "(text, pattern)", "True if the whole text matches the pattern.",
				(f, a) -> pattern(a[1]).matcher(Values.str(a[0])).matches());
			fn("contains", "(text, pattern)", "True if the pattern occurs anywhere in the text.",
				(f, a) -> pattern(a[1]).matcher(Values.str(a[0])).find());
			fn("find", "(text, pattern)", "The first match, or none.",
				(f, a) -> {
					Matcher m = pattern(a[1]).matcher(Values.str(a[0]));
					return m.find() ? m.group() : null;
				});
			fn("find_all", "(text, pattern)", "Every match, as a list.",
				(f, a) -> {
					Matcher m = pattern(a[1]).matcher(Values.str(a[0]));
					List<Object> out = Values.list();
					while (m.find()) out.add(m.group());
					return out;
				});
			fn("groups", "(text, pattern)",
				"The (bracketed) groups of the first match as a list, or none if nothing matches.",
				(f, a) -> {
					Matcher m = pattern(a[1]).matcher(Values.str(a[0]));
					if (!m.find()) return null;
					List<Object> out = Values.list();
					// Groups are numbered from 1, and a group that took no part in the match adds
					// none.
					for (int i = 1; i <= m.groupCount(); i++) out.add(m.group(i));
					return out;
				});
			fn("replace", "(text, pattern, replacement)",
				"Replaces every match. Use $1, $2 in the replacement for groups.",
				(f, a) -> {
					try {
						// $n refers to group n; a reference to a missing group, or a trailing
						// backslash, throws and is reported as an invalid replacement.
						return pattern(a[1]).matcher(Values.str(a[0]))
							.replaceAll(Values.str(a[2]));
					} catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
						throw new FlintError("invalid replacement '" + a[2] + "'");
					}
				});
			fn("split", "(text, pattern)", "Splits the text wherever the pattern matches.",
				(f, a) -> {
					List<Object> out = Values.list();
					// Pattern.split drops trailing empty strings, so "a,b,," split on "," gives a
					// and b.
					Collections.addAll(out, pattern(a[1]).split(Values.str(a[0])));
					return out;
				});
			fn("escape", "(text)", "A pattern that matches the text literally.",
				(f, a) -> Pattern.quote(Values.str(a[0])));
		}

		/**
		 * Looks up the raw source text first; on a miss it compiles the text, reports syntax
		 * errors with the JDK's description and stores the result. Two threads that miss at once
		 * may both compile, and the later put wins.
		 */
		private Pattern pattern(Object v) {
			String src = Values.text(v);
			Pattern p = cache.get(src);
			if (p == null) {
				try {
					p = Pattern.compile(src);
				} catch (java.util.regex.PatternSyntaxException ex) {
					throw new FlintError("invalid pattern '" + src + "': " + ex.getDescription());
				}
				cache.put(src, p);
			}
			return p;
		}
	}

	// ─── java ───────────────────────────────────────────────────────────────

	/** {@code java.type} hands out real JVM classes, so things drop down to Java. */
	static final class JavaModule extends FlintModule {
		JavaModule(Flint e) {
			super("java");
			fn("type", "(class_name)",
				"A Java class by its full name, e.g. java.type(\"org.bukkit.Bukkit\"). "
					+ "Call its static methods, read its constants, or create one with .new(...).",
				(f, a) -> {
					// Checked on every call, so turning Java access off stops new lookups.
					if (!e.javaAccess) {
						throw new FlintError("Java access is turned off (java-access=false in config.properties)");
					}
					String name = Values.text(a[0]);
					try {
						// The class is loaded and initialized through the platform class's loader,
						// so classes visible to the plugin resolve; a LinkageError, such as a
						// failing static initializer, is reported as a missing class.
						return Class.forName(name, true,
							e.platform.getClass().getClassLoader());
					} catch (ClassNotFoundException | LinkageError ex) {
						throw new FlintError("there is no Java class '" + name + "'");
					}
				});
			fn("class_of", "(value)", "Full Java class name of a value. Useful to find out what an object can do.",
				(f, a) -> a[0] == null ? null : a[0].getClass().getName());
			fn("members", "(value)", "Method names the Java bridge can call on a value (in Java spelling).",
				(f, a) -> {
					// none has no members, so an empty list is returned.
					if (a[0] == null) return Values.list();
					List<String> names = dev.flint.vm.Reflect.names(a[0]);
					// The names are sorted in place before conversion to a script list.
					Collections.sort(names);
					return Values.list(names);
				});
		}
	}
}

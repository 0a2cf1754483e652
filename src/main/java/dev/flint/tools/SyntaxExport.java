/*
 * Builds a tree of maps and lists describing the engine's language surface, then writes it as
 * pretty-printed UTF-8 JSON. The sections are: the platform name, keywords, builtins, modules with
 * their members, types with properties, methods and parents, events with their variables, and
 * argument type names. Keywords and builtins are sorted so that repeated exports line up. Parent
 * directories of the target are created first, and any existing file is overwritten.
 */
package dev.flint.tools;

import dev.flint.engine.EventSpec;
import dev.flint.engine.Flint;
import dev.flint.engine.FlintModule;
import dev.flint.lang.Lexer;
import dev.flint.store.Json;
import dev.flint.vm.Native;
import dev.flint.vm.TypeRegistry;
import dev.flint.vm.Values;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Snapshots the running engine's keywords, builtins, modules, types, events
 *  and argument types into a JSON file for editor tooling. */
public final class SyntaxExport {
    private SyntaxExport() {
    }

    /**
     * `sig` is left out entirely when null, while `doc` is always present and becomes an empty
     * string when null.
     */
    private static Map<String, Object> entry(String name, String sig, String doc) {
        var m = Values.map();
        m.put("name", name);
        if (sig != null) m.put("sig", sig);
        m.put("doc", doc == null ? "" : doc);
        return m;
    }

    public static void write(Flint engine, Path file) throws IOException {
        var root = Values.map();
        root.put("platform", engine.platform.name());

        // Copying into a `TreeSet` sorts the keywords and drops any duplicates.
        root.put("keywords", Values.list(new TreeSet<>(Lexer.KEYWORDS)));

        List<Object> builtins = Values.list();
        // Builtins are ordered by name so the output order does not depend on the map's iteration
        // order.
        for (Native n : engine.builtins.values().stream()
                .sorted((a, b) -> a.name.compareTo(b.name)).toList()) {
            builtins.add(entry(n.name, n.sig, n.doc));
        }
        root.put("builtins", builtins);

        List<Object> modules = Values.list();
        for (String name : engine.modules.names()) {
            // restore the caller's load state so this export doesn't leave a
            // module loaded that wasn't loaded before
            boolean wasLoaded = engine.modules.isLoaded(name);
            FlintModule mod = engine.modules.get(name);
            var m = entry(name, null, engine.modules.doc(name));
            List<Object> members = Values.list();
            for (FlintModule.Member mem : mod.members().values()) {
                var e = entry(mem.name(), mem.sig(), mem.doc());
                // A member without a function is reported as a constant.
                e.put("kind", mem.fn() != null ? "function" : "constant");
                members.add(e);
            }
            m.put("members", members);
            modules.add(m);
            // Unloading happens only after the engine has started. Before that, a module fetched
            // here stays in whatever state `get` left it.
            if (!wasLoaded && engine.started()) engine.modules.unload(name);
        }
        root.put("modules", modules);

        List<Object> types = Values.list();
        for (TypeRegistry.Described d : engine.types.describe()) {
            var t = entry(d.name(), null, d.doc());
            List<Object> props = Values.list();
            for (TypeRegistry.Prop p : d.members().props.values()) {
                var e = entry(p.name(), null, p.doc());
                e.put("type", p.type());
                // A property counts as settable exactly when it has a setter.
                e.put("settable", p.set() != null);
                props.add(e);
            }
            List<Object> methods = Values.list();
            for (var en : d.members().methods.entrySet()) {
                methods.add(entry(en.getKey(), en.getValue().sig, en.getValue().doc));
            }
            t.put("extends", Values.list(d.parents()));
            t.put("props", props);
            t.put("methods", methods);
            types.add(t);
        }
        root.put("types", types);

        List<Object> events = Values.list();
        for (EventSpec s : engine.allEvents()) {
            var e = entry(s.name, null, s.doc);
            e.put("cancellable", s.cancellable);
            e.put("filterable", s.filterable);
            List<Object> vars = Values.list();
            // `vars` and `varTypes` are read in parallel by index, so `varTypes` must be at least
            // as long as `vars`.
            for (int i = 0; i < s.vars.length; i++) {
                var v = Values.map();
                v.put("name", s.vars[i]);
                v.put("type", s.varTypes[i]);
                vars.add(v);
            }
            e.put("vars", vars);
            events.add(e);
        }
        root.put("events", events);

        // the argument type names registered with the engine
        root.put("argTypes", Values.list(engine.argTypeNames()));

        // A bare file name has no parent, so directory creation is skipped and the file is written
        // relative to the working directory.
        Path parent = file.getParent();
        if (parent != null) Files.createDirectories(parent);
        // The default options create the file or truncate an existing one, and a trailing newline
        // follows the JSON.
        Files.writeString(file, Json.pretty(root) + "\n", StandardCharsets.UTF_8);
    }
}

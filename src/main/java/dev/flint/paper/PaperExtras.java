/*
 * Registers three engine modules: recipes adds Bukkit crafting and furnace recipes under the
 * "flint" namespace and tracks their keys so reset and unload can remove them again. Economy looks
 * up a Vault economy service by class name on every call and invokes its methods through the
 * engine's reflection helper. Placeholders forwards text to PlaceholderAPI and answers %flint_...%
 * requests from a shared map of script functions. The key helper turns script-chosen names into
 * namespaced keys, and Provider runs one registered function in a fiber and turns its finished
 * result into text.
 */
package dev.flint.paper;

import dev.flint.engine.Flint;
import dev.flint.engine.FlintModule;
import dev.flint.engine.Script;
import dev.flint.vm.Display;
import dev.flint.vm.Fiber;
import dev.flint.vm.FlintError;
import dev.flint.vm.FnValue;
import dev.flint.vm.Reflect;
import dev.flint.vm.Values;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Paper modules for custom recipes, Vault economy access and PlaceholderAPI placeholders. */
final class PaperExtras {

    private PaperExtras() {
    }

    /**
     * Each module is registered with a supplier, so the engine's module registry decides when
     * instances are built; the economy supplier captures the engine because its reflective calls
     * need it.
     */
    static void register(Flint engine, FlintPaper plugin) {
        engine.modules.register("recipes", "Custom crafting and furnace recipes.", RecipesModule::new);
        engine.modules.register("economy", "Money through Vault and whichever economy plugin the server uses.", () -> new EconomyModule(engine));
        engine.modules.register("placeholders", "PlaceholderAPI: use other plugins' %placeholders% and provide your own as %flint_name%.", () -> new PlaceholdersModule(engine));
    }

    /** Any name a script invents becomes a key under the "flint" namespace. */
    static NamespacedKey key(Object name) {
        // Lower-casing comes before the check, so "Magic_Sword" becomes "magic_sword" and passes,
        // while a name containing a space or ":" is rejected.
        String id = Values.text(name).toLowerCase(Locale.ROOT);
        if (!id.matches("[a-z0-9/._-]+")) {
            throw new FlintError("'" + name + "' is not a valid name: use lower-case letters, digits, _ . - /");
        }
        return new NamespacedKey("flint", id);
    }

    // ---- recipes -------------------------------------------------------

    static final class RecipesModule extends FlintModule {

        /**
         * Keys of recipes this module added; names lists it, remove drops from it, and reset
         * removes every recipe it holds from the server.
         */
        private final Set<NamespacedKey> added = ConcurrentHashMap.newKeySet();

        RecipesModule() {
            super("recipes");

            fn("shaped", "(name, result, rows, ingredients)",
                    "A crafting-table recipe. rows is 1 to 3 texts such as [\"DDD\", \" S \", \" S \"]; ingredients maps each letter to an item type: {D: \"diamond\", S: \"stick\"}.",
                    (ctx, a) -> {
                        NamespacedKey key = key(a[0]);
                        // Only the row count is checked here; row widths and the letters used in
                        // them are left for Bukkit to judge in the try block below.
                        if (!(a[2] instanceof Collection<?> rows && !rows.isEmpty() && rows.size() <= 3))
                            throw new FlintError("rows must be a list of 1 to 3 texts");
                        if (!(a[3] instanceof Map<?, ?> ing)) throw new FlintError("ingredients must be a map of letter to item type");
                        // The result item is built before the shape is checked, so an unknown
                        // result type is reported ahead of any shape problem.
                        ShapedRecipe r = new ShapedRecipe(key, result(a[1]));
                        String[] shape = new String[rows.size()];
                        int y = 0;
                        for (Object row : rows) shape[y++] = Values.text(row);
                        // IllegalArgumentException from shape or setIngredient is turned into a
                        // script error carrying Bukkit's message.
                        try {
                            r.shape(shape);
                            for (var e : ing.entrySet()) {
                                // Keys are turned into text with String.valueOf, so a key such as
                                // "DD" or an empty key fails the one-letter check.
                                String letter = String.valueOf(e.getKey());
                                if (letter.length() != 1) throw new FlintError("ingredient keys are single letters, not '" + letter + "'");
                                r.setIngredient(letter.charAt(0), choice(e.getValue()));
                            }
                        } catch (IllegalArgumentException bad) {
                            throw new FlintError("invalid recipe shape: " + bad.getMessage());
                        }
                        add(key, r);
                        return null;
                    });

            fn("shapeless", "(name, result, ingredients)",
                    "A recipe where the position of the ingredients does not matter. ingredients is a list of item types.",
                    (ctx, a) -> {
                        NamespacedKey key = key(a[0]);
                        // Nine is the number of slots in the 3x3 crafting grid.
                        if (!(a[2] instanceof Collection<?> ing) || ing.isEmpty() || ing.size() > 9)
                            throw new FlintError("ingredients must be a list of 1 to 9 item types");
                        ShapelessRecipe r = new ShapelessRecipe(key, result(a[1]));
                        for (Object i : ing) r.addIngredient(choice(i));
                        add(key, r);
                        return null;
                    });

            fn("furnace", "(name, result, input, [xp], [duration])",
                    "A furnace recipe. The default cooking time is 10 seconds.",
                    (ctx, a) -> {
                        NamespacedKey key = key(a[0]);
                        float xp = (a.length > 3 && a[3] != null) ? (float) Values.num(a[3]) : 0f;
                        // A server tick is 50 ms, so a duration of 10000 ms gives 200 ticks, the
                        // same as the default; 20 ms gives 0 and is raised to 1.
                        int ticks = (a.length > 4 && a[4] != null) ? (int) Math.max(1, Values.millis(a[4]) / 50) : 200;
                        add(key, new FurnaceRecipe(key, result(a[1]), choice(a[2]), xp, ticks));
                        return null;
                    });

            fn("remove", "(name)", "Removes a recipe added by a script. Returns true if it existed.",
                    (ctx, a) -> {
                        NamespacedKey key = key(a[0]);
                        // The key is dropped from the tracked set whether or not the server still
                        // had the recipe; the returned flag comes from Bukkit alone.
                        added.remove(key);
                        return Bukkit.removeRecipe(key);
                    });

            fn("names", "()", "Names of the recipes scripts have added.",
                    (ctx, a) -> {
                        List<Object> out = Values.list();
                        // getKey gives only the part after "flint:", the same text a script passed
                        // to key.
                        for (NamespacedKey k : added) out.add(k.getKey());
                        return out;
                    });
        }

        /** The result is either an item already made at the right amount or anything {@link PaperTypes#item} understands. */
        private static ItemStack result(Object value) {
            // The script's item is cloned so later changes to it do not reach the registered
            // recipe; any other value becomes a one-item stack.
            return value instanceof ItemStack item ? item.clone() : PaperTypes.item(value, 1);
        }

        /** A slot may be an exact item, one type, or a list of interchangeable types. */
        private static RecipeChoice choice(Object value) {
            // An exact choice matches the whole item, including its metadata, not just its type.
            if (value instanceof ItemStack item) return new RecipeChoice.ExactChoice(item.clone());
            if (value instanceof Collection<?> options) {
                // Each element of the list is resolved to a material, and any one of them fills
                // the slot.
                Material[] any = new Material[options.size()];
                int i = 0;
                for (Object o : options) any[i++] = PaperTypes.material(o);
                return new RecipeChoice.MaterialChoice(any);
            }
            return new RecipeChoice.MaterialChoice(PaperTypes.material(value));
        }

        /**
         * Because the old recipe is removed first, a refused replacement leaves no recipe under
         * that name, and the key is not tracked.
         */
        private void add(NamespacedKey key, Recipe recipe) {
            // Re-adding the same name replaces it rather than failing
            Bukkit.removeRecipe(key);
            if (!Bukkit.addRecipe(recipe)) throw new FlintError("the server refused the recipe '" + key.getKey() + "'");
            added.add(key);
        }

        /**
         * Removes every tracked recipe, ignoring per-recipe failures so one bad key does not stop
         * the rest, then forgets them all.
         */
        @Override
        public void reset() {
            for (NamespacedKey key : added) {
                try {
                    Bukkit.removeRecipe(key);
                } catch (RuntimeException ignored) {
                }
            }
            added.clear();
        }

        @Override
        public void onUnload() {
            reset();
        }
    }

    // ---- economy -------------------------------------------------------

    /** Vault's economy, reached through reflection on {@code net.milkbowl.vault.economy.Economy}. */
    static final class EconomyModule extends FlintModule {

        /**
         * Kept for Reflect.call, which each economy call goes through.
         */
        private final Flint engine;

        EconomyModule(Flint engine) {
            super("economy");
            this.engine = engine;

            fn("available", "()", "True if Vault and an economy plugin are installed.",
                    (ctx, a) -> provider() != null);

            fn("balance", "(player)", "How much money a player has.",
                    (ctx, a) -> call("getBalance", who(a[0])));

            // Unlike deposit and withdraw, this amount skips the negative and NaN check in amount.
            fn("has", "(player, amount)", "True if the player has at least that much.",
                    (ctx, a) -> call("has", who(a[0]), Values.num(a[1])));

            fn("deposit", "(player, amount)", "Gives money. Returns true if it worked.",
                    (ctx, a) -> ok(call("depositPlayer", who(a[0]), amount(a[1]))));

            fn("withdraw", "(player, amount)", "Takes money. Returns false if the player cannot afford it.",
                    (ctx, a) -> ok(call("withdrawPlayer", who(a[0]), amount(a[1]))));

            fn("format", "(amount)", "The amount as the economy plugin writes it, e.g. $1,250.00.",
                    (ctx, a) -> call("format", Values.num(a[0])));

            fn("currency", "()", "Name of the currency (plural).",
                    (ctx, a) -> call("currencyNamePlural"));
        }

        private static OfflinePlayer who(Object value) {
            if (value instanceof OfflinePlayer p) return p;
            throw new FlintError("expected a player but got " + (value == null ? "none" : Values.str(value)));
        }

        private static double amount(Object value) {
            double v = Values.num(value);
            // NaN is tested separately because NaN < 0 is false.
            if (v < 0 || Double.isNaN(v)) throw new FlintError("the amount cannot be negative");
            return v;
        }

        /**
         * Matching on the class name means no Vault class is referenced by this code; the first
         * matching known service decides the answer, and a missing registration yields null.
         */
        private static Object provider() {
            for (Class<?> c : Bukkit.getServicesManager().getKnownServices()) {
                if (!c.getName().equals("net.milkbowl.vault.economy.Economy")) continue;
                RegisteredServiceProvider<?> reg = Bukkit.getServicesManager().getRegistration(c);
                return reg == null ? null : reg.getProvider();
            }
            return null;
        }

        private Object call(String method, Object... args) throws Exception {
            Object eco = provider();
            if (eco == null) throw new FlintError("no economy found: install Vault and an economy plugin");
            Object[] full = new Object[args.length + 1];
            full[0] = eco;
            for (int i = 0; i < args.length; i++)
                full[i + 1] = (args[i] instanceof Double || args[i] instanceof OfflinePlayer) ? args[i] : Values.wrap(args[i]);
            // The provider sits in slot 0 of the array, ahead of the arguments; Reflect.MISSING
            // comes back when the named method cannot be called.
            Object r = Reflect.call(engine, full, method);
            if (r == Reflect.MISSING) throw new FlintError("the economy plugin does not support " + method);
            return r;
        }

        /** Reads the success flag of a deposit or withdraw response. */
        private boolean ok(Object response) throws Exception {
            // The response object's transactionSuccess is read reflectively; any result other than
            // Boolean.TRUE counts as failure.
            Object r = Reflect.call(engine, new Object[]{response}, "transactionSuccess");
            return Boolean.TRUE.equals(r);
        }
    }

    // ---- placeholders --------------------------------------------------

    /** Reads other plugins' placeholders and provides script functions as %flint_name% placeholders. */
    static final class PlaceholdersModule extends FlintModule {

        /** Placeholder name to the function that answers it. */
        final Map<String, Provider> providers = new ConcurrentHashMap<>();

        /**
         * Handle returned by PapiBridge.install; null until the first registration made while
         * PlaceholderAPI is enabled, and again after unload.
         */
        private Object bridge;

        PlaceholdersModule(Flint engine) {
            super("placeholders");

            fn("available", "()", "True if PlaceholderAPI is installed.",
                    (ctx, a) -> present());

            fn("parse", "(player, text)",
                    "Replaces %placeholders% of other plugins in the text. Without PlaceholderAPI the text is returned unchanged.",
                    (ctx, a) -> {
                        String text = Values.str(a[1]);
                        if (!present()) return text;
                        // A first argument that is not a player is passed as null.
                        return PapiBridge.parse(a[0] instanceof OfflinePlayer p ? p : null, text);
                    });

            fn("register", "(name, function, ...args)",
                    "Provides %flint_<name>% to every plugin. The function is called as function(player, argument, ...args) and must return the text without waiting; %flint_<name>_<argument>% passes the rest as argument.",
                    (ctx, a) -> {
                        String name = Values.text(a[0]).toLowerCase(Locale.ROOT);
                        // Underscores are not allowed because request uses "_" to split a
                        // placeholder into name and argument.
                        if (!name.matches("[a-z0-9]+"))
                            throw new FlintError("placeholder names use only letters and digits");
                        if (!(a[1] instanceof FnValue fn))
                            throw new FlintError("expected a function defined with 'fn'");
                        // The function receives a.length values (player, argument and the extra
                        // arguments after it), so for register("rank", f, 5) f gets three, and an
                        // f that requires four is rejected here.
                        if (fn.chunk.minArgs > a.length)
                            throw new FlintError(fn.name + "() takes too many arguments: it is called as "
                                    + fn.name + "(player, argument, ...args)");
                        // The calling script is kept so answers stop once it unloads; the extra
                        // arguments are copied out of the call's argument array.
                        providers.put(name, new Provider(ctx.script, fn, Arrays.copyOfRange(a, 2, a.length)));
                        // The bridge is installed once, with the first provider registered while PlaceholderAPI is present
                        if (present() && bridge == null) bridge = PapiBridge.install(this);
                        // The result tells the script whether the placeholder is live now; without
                        // PlaceholderAPI the provider is still stored.
                        return present();
                    });

            fn("unregister", "(name)", "Stops providing a placeholder.",
                    (ctx, a) -> providers.remove(Values.text(a[0]).toLowerCase(Locale.ROOT)) != null);
        }

        private static boolean present() {
            return Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
        }

        @Override
        public void reset() {
            // Only the providers are dropped; the bridge stays installed so later registrations
            // reuse it.
            providers.clear();
        }

        @Override
        public void onUnload() {
            // Uninstall failures, including LinkageError, are ignored so unloading still completes
            // and the handle is cleared.
            providers.clear();
            if (bridge != null) {
                try {
                    PapiBridge.uninstall(bridge);
                } catch (RuntimeException | LinkageError ignored) {
                }
                bridge = null;
            }
        }

        /** Answers %flint_<params>%, or null if no provider matches. */
        String request(OfflinePlayer player, String params) {
            // For example, "Rank_Of_Team" tries "rank_of_team", then "rank_of" with argument
            // "Team", then "rank" with argument "Of_Team". The argument keeps its original case.
            // Try the longest name first, because an argument may contain "_" as well
            String name = params.toLowerCase(Locale.ROOT), arg = "";
            while (true) {
                Provider p = providers.get(name);
                if (p != null) {
                    // An online Player is used as it is, an online OfflinePlayer is resolved to
                    // its Player, and anyone else becomes null.
                    Object who = player instanceof Player online ? online
                            : (player != null && player.isOnline() ? player.getPlayer() : null);
                    return p.answer(who, arg);
                }
                int cut = name.lastIndexOf('_');
                if (cut < 0) return null; // Unknown placeholder
                // The argument is taken from the original params, and each pass grows it by one
                // more "_" segment.
                arg = params.substring(cut + 1);
                name = name.substring(0, cut);
            }
        }
    }

    /**
     * One registered placeholder: the owning script, the function to run, and the extra arguments
     * fixed at registration.
     */
    record Provider(Script script, FnValue fn, Object[] bound) {

        String answer(Object player, String argument) {
            // Null makes request report the placeholder as unknown, the same as an unregistered
            // name.
            if (script.unloaded) return null;
            Object[] full = new Object[2 + bound.length];
            full[0] = player; // null when the player is not online
            full[1] = argument;
            System.arraycopy(bound, 0, full, 2, bound.length);
            // Values beyond the function's parameter count are dropped, so a function declared
            // with only a player parameter receives just the player.
            Object[] args = Arrays.copyOf(full, Math.min(full.length, fn.chunk.nParams));
            Fiber fiber = Fiber.start(script, fn.chunk, player, args);
            // A fiber that is still waiting gives an empty answer
            if (!fiber.isDone()) return "";
            Object v = fiber.result();
            // A null result becomes empty text; anything else is written with the engine's display
            // formatting.
            return v == null ? "" : Display.str(v);
        }
    }
}

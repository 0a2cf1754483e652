/*
 * Builds chest menus for scripts. Each Menu is the holder of its own inventory, so the listeners
 * can recognise it, and it keeps an array of click handlers that lines up with the inventory's
 * slots. register exposes a "menu" type with properties and methods, plus a "menus" module
 * offering create, slot, confirm and current. Script functions are wrapped as Action, which checks
 * the arity once at registration and starts a new Fiber for each call. Paging state lives on the
 * Menu, and showPage redraws the item rows and the bottom button row; unloading closes open menus
 * and unregisters the listener.
 */
package dev.flint.paper;

import dev.flint.engine.Flint;
import dev.flint.engine.Script;
import dev.flint.vm.Fiber;
import dev.flint.vm.FlintError;
import dev.flint.vm.FnValue;
import dev.flint.vm.Values;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Chest GUIs with clickable buttons, paging and confirm dialogs.
 */
final class PaperMenus {

    private PaperMenus() {}

    /** What to do when a slot is clicked; click is "left", "right", "shift_left"... */
    private interface Click {
        /**
         * click is the event's click type lowercased, such as "shift_left"; only onClick runs a
         * Click.
         */
        void run(Player who, String click);
    }

    /** A script function plus the arguments bound when it was registered. */
    private record Action(Script script, FnValue fn, Object[] bound) {
        void call(Player player, String click, Object... lead) {
            // A handler whose script has been unloaded is skipped without starting a fiber.
            if (script.unloaded) return;
            // What the event supplies (the player, ...), then the bound
            // arguments, then the click -- trimmed to the function's
            // parameter count.
            Object[] full = new Object[lead.length + bound.length + 1];
            System.arraycopy(lead, 0, full, 0, lead.length);
            System.arraycopy(bound, 0, full, lead.length, bound.length);
            full[full.length - 1] = click;
            // Example: a button with bound [x], lead [player] and click "left" gives [player, x,
            // "left"]; for a function with two parameters copyOf trims this to [player, x], so the
            // click is dropped, and min keeps the array from ever being padded.
            Fiber.start(script, fn.chunk, player,
                java.util.Arrays.copyOf(full, Math.min(full.length, fn.chunk.nParams)));
        }
    }

    /** Reads a function and whatever follows it as bound arguments, checking
     *  the arity up front so a handler that can't fit the call is a
     *  clear error at registration, not a confused parameter at click time.
     *  The event itself supplies lead, plus one argument for the click. */
    private static Action action(Fiber f, Object[] a, int at, int lead, String shape) {
        // The function sits at index at, and everything after it becomes the bound arguments.
        if (!(a[at] instanceof FnValue fn)) throw new FlintError("expected a function defined with 'fn'");
        Object[] bound = java.util.Arrays.copyOfRange(a, at + 1, a.length);
        int given = lead + bound.length;
        // The function must take at least lead plus bound parameters, and its required count must
        // be met once the click is added. Example: lead 1 and bound 2 give 3, so fn(p, a) fails
        // because 2 < 3, and a function needing 5 arguments fails because 5 > 4.
        if (fn.chunk.nParams < given || fn.chunk.minArgs > given + 1)
            throw new FlintError(fn.name + "() does not fit: it is called as " + fn.name + shape);
        return new Action(f.script, fn, bound);
    }

    /**
     * A menu is its own InventoryHolder, which is how menuOf maps an inventory back to it; clicks
     * has one entry per inventory slot.
     */
    static final class Menu implements InventoryHolder {
        final Flint engine;
        final Object title;
        final int rows;
        final Inventory inventory;
        /** Click handler per slot; null for plain items. */
        final Click[] clicks;
        /**
         * When true, onClick cancels every click in the view and onDrag cancels drags that touch
         * the menu.
         */
        boolean locked = true;     // players may not move items in or out
        String clickSound = "ui.button.click";
        Action onOpen;
        Action onClose;
        // Paging state.
        List<Object> pageItems;
        Action pageAction;
        int page;

        Menu(Flint engine, Object title, int rows) {
            // The slot count is rows * 9, from 9 to 54, and both the inventory and clicks use that
            // size.
            if (rows < 1 || rows > 6) throw new FlintError("a menu has 1 to 6 rows");
            this.engine = engine;
            this.title = title;
            this.rows = rows;
            inventory = Bukkit.createInventory(this, rows * 9, engine.component(title));
            clicks = new Click[rows * 9];
        }

        public Inventory getInventory() { return inventory; }

        /**
         * Converts a script number to a slot index and rejects anything outside 0 to size - 1.
         */
        int slot(Object o) {
            int s = Values.integer(o);
            if (s < 0 || s >= clicks.length)
                throw new FlintError("slot " + s + " is outside this menu (0 to " + (clicks.length - 1) + ")");
            return s;
        }

        /**
         * An ItemStack is returned unchanged, and null stays null so put can empty a slot. With
         * decoration, a built item gets an empty display name, as done for filler panes.
         */
        ItemStack stack(Object o, boolean decoration) {
            if (o == null) return null;
            if (o instanceof ItemStack i) return i;
            ItemStack made = PaperTypes.item(o, 1);
            if (decoration) made.editMeta(m -> m.displayName(Component.empty()));
            return made;
        }

        /**
         * All button and item placement goes through here, so the slot's item and handler change
         * together; a null click makes the slot plain.
         */
        void put(int slot, ItemStack item, Click click) {
            inventory.setItem(slot, item);
            clicks[slot] = click;
        }

        /**
         * The open handler gets the player as its lead argument and a null click.
         */
        void open(Player p) {
            p.openInventory(inventory);
            if (onOpen != null) onOpen.call(p, null, p);
        }

        // ---- pages ----

        int pageSize() { return (rows - 1) * 9; }

        /**
         * Ceiling division over the slots above the bottom row. Example: 20 items in a 3-row menu
         * gives pageSize 18 and (20 + 17) / 18 = 2 pages. An empty list still gives 1 page, as
         * does a menu that is not paged.
         */
        int pageCount() {
            return pageItems == null ? 1 : Math.max(1, (pageItems.size() + pageSize() - 1) / pageSize());
        }

        /** Draws one page: its items plus a button row with previous/next. */
        void showPage(int wanted) {
            if (pageItems == null) return;
            // Out-of-range requests are clamped, which is how next and previous detect the last
            // and first page; a menu without pageItems is left untouched.
            page = Math.max(0, Math.min(pageCount() - 1, wanted));
            int size = pageSize();
            for (int i = 0; i < size; i++) {
                int index = page * size + i;
                if (index < pageItems.size()) {
                    Click click = pageAction == null ? null
                        : (p, c) -> pageAction.call(p, c, p, (double) index);
                    put(i, stack(pageItems.get(index), false), click);
                } else {
                    put(i, null, null);
                }
            }
            // The button row starts right after the item slots. Only its columns 4 to 6 (base + 3
            // to base + 5) are written; other bottom slots keep whatever was put there.
            int base = size;
            // The lambda reads page when clicked, so it always steps from the page that is
            // currently shown.
            if (page > 0) put(base + 3, named("arrow", "<yellow>Previous page"), (p, c) -> showPage(page - 1));
            else put(base + 3, null, null);
            // The page indicator has no handler, so clicking it does nothing beyond the locked
            // cancel.
            put(base + 4, named("paper", "<gray>Page <white>" + (page + 1) + "<gray> of <white>" + pageCount()), null);
            if (page < pageCount() - 1) put(base + 5, named("arrow", "<yellow>Next page"), (p, c) -> showPage(page + 1));
            else put(base + 5, null, null);
        }

        ItemStack named(String type, String name) {
            ItemStack i = PaperTypes.item(type, 1);
            i.editMeta(m -> m.displayName(engine.component(name).decoration(TextDecoration.ITALIC, false)));
            return i;
        }
    }

    /** The menu that owns this inventory, or null. */
    private static Menu menuOf(Inventory top) {
        // Returns null for any inventory whose holder is not a Menu, so every listener ignores
        // other inventories.
        return top.getHolder(false) instanceof Menu m ? m : null;
    }

    static final class Clicks implements Listener {
        @EventHandler
        public void onClick(InventoryClickEvent e) {
            Inventory top = e.getView().getTopInventory();
            Menu m = menuOf(top);
            if (m == null) return;
            // A locked menu cancels clicks anywhere in the view, including the player's own
            // inventory, which blocks shift-clicking items in.
            if (m.locked) e.setCancelled(true);
            // Only slots in the menu itself can be buttons; clicks in the bottom inventory stop
            // here.
            if (e.getClickedInventory() != top) return;
            int slot = e.getSlot();
            if (slot < 0 || slot >= m.clicks.length) return;
            Click click = m.clicks[slot];
            if (click == null || !(e.getWhoClicked() instanceof Player p)) return;
            // A button click is always cancelled, even in an unlocked menu, so the button item
            // cannot be taken.
            e.setCancelled(true);
            if (m.clickSound != null) p.playSound(p.getLocation(), m.clickSound, 0.6f, 1f);
            click.run(p, e.getClick().name().toLowerCase(java.util.Locale.ROOT));
        }

        @EventHandler
        public void onDrag(InventoryDragEvent e) {
            Inventory top = e.getView().getTopInventory();
            Menu m = menuOf(top);
            if (m == null || !m.locked) return;
            // Raw slots below the top inventory's size belong to the menu, so a drag touching any
            // of them is cancelled as a whole.
            for (int raw : e.getRawSlots()) {
                if (raw < top.getSize()) { e.setCancelled(true); return; }
            }
        }

        @EventHandler
        public void onClose(InventoryCloseEvent e) {
            // The close handler is called with the player as its lead argument and a null click.
            Menu m = menuOf(e.getView().getTopInventory());
            if (m != null && m.onClose != null && e.getPlayer() instanceof Player p)
                m.onClose.call(p, null, p);
        }
    }

    static void register(Flint e, FlintPaper plugin) {
        // Declares the script-facing menu type. The page property is 1-based over the 0-based
        // field, and assigning to it goes through showPage, so the value is clamped and ignored on
        // a menu that is not paged.
        e.types.register("menu", Menu.class,
            "A chest menu from the menus module. Slots are numbered from 0, left to right, top to bottom.",
            b -> b
                .prop("title", "text", "Title given when the menu was created.", m -> m.title)
                .prop("rows", "number", "Number of rows.", m -> m.rows)
                .prop("size", "number", "Number of slots.", m -> m.clicks.length)
                .prop("inventory", "inventory", "The underlying inventory.", m -> m.inventory)
                .prop("viewers", "list", "Players who have this menu open.", m -> {
                    List<Object> out = new ArrayList<>();
                    // Viewers are filtered to players only.
                    for (org.bukkit.entity.HumanEntity h : m.inventory.getViewers()) if (h instanceof Player) out.add(h);
                    return out;
                })
                .prop("locked", "bool", "True (the default) stops players taking items out or putting items in.",
                    m -> m.locked, (m, v) -> m.locked = Values.truthy(v))
                .prop("click_sound", "text", "Sound played when a button is clicked (none for silence).",
                    m -> m.clickSound, (m, v) -> m.clickSound = v == null ? null : Values.text(v).toLowerCase(java.util.Locale.ROOT))
                .prop("page", "number", "Current page of a paged menu, starting at 1. Assign to jump to a page.",
                    m -> m.page + 1, (m, v) -> m.showPage(Values.integer(v) - 1))
                .prop("page_count", "number", "Number of pages of a paged menu.", Menu::pageCount)

                .method("set", "(slot, item)", "Puts a plain item in a slot (none empties it). Removes any button there.", (m, f, a) -> {
                    // Passing null for a[1] empties the slot, and the null click removes any
                    // button that was there.
                    m.put(m.slot(a[0]), m.stack(a[1], false), null); return null; })
                .method("item", "(slot)", "The item in a slot, or none.", (m, f, a) -> {
                    ItemStack i = m.inventory.getItem(m.slot(a[0]));
                    // Air is reported as none, just like an empty slot.
                    return i == null || i.getType().isAir() ? null : i; })
                .method("button", "(slot, item, handler, ...args)",
                    "Puts a clickable item in a slot. The handler is called as handler(player, ...args, [click]); click is \"left\", \"right\", \"shift_left\"...",
                    (m, f, a) -> { Action act = action(f, a, 2, 1, "(player, ...args, [click])");
                        // The handler is read from index 2 with one lead argument, the player.
                        m.put(m.slot(a[0]), m.stack(a[1], false), (p, c) -> act.call(p, c, p)); return null; })

                .method("fill", "(item)", "Fills every empty slot, e.g. menu.fill(\"gray_stained_glass_pane\").", (m, f, a) -> {
                    // Writes straight to the inventory without touching clicks, and only into
                    // empty slots, so existing buttons and items stay in place.
                    ItemStack i = m.stack(a[0], true);
                    for (int s = 0; s < m.clicks.length; s++) {
                        ItemStack cur = m.inventory.getItem(s);
                        if (cur == null || cur.getType().isAir()) m.inventory.setItem(s, i);
                    }
                    return null; })
                .method("border", "(item)", "Puts an item in every slot on the edge of the menu.", (m, f, a) -> {
                    ItemStack i = m.stack(a[0], true);
                    for (int s = 0; s < m.clicks.length; s++) {
                        int row = s / 9, col = s % 9;
                        // Replaces the edge slots and drops any buttons on them. Example: with 3
                        // rows this covers slots 0 to 8 and 18 to 26, plus 9 and 17.
                        if (row == 0 || row == m.rows - 1 || col == 0 || col == 8) m.put(s, i, null);
                    }
                    return null; })
                .method("row", "(row, item)", "Fills a whole row. Rows start at 1.", (m, f, a) -> {
                    int row = Values.integer(a[0]);
                    if (row < 1 || row > m.rows) throw new FlintError("this menu has rows 1 to " + m.rows);
                    ItemStack i = m.stack(a[1], true);
                    // Example: row 2 covers slots 9 to 17.
                    for (int col = 0; col < 9; col++) m.put((row - 1) * 9 + col, i, null);
                    return null; })
                .method("column", "(column, item)", "Fills a whole column. Columns go from 1 to 9.", (m, f, a) -> {
                    int col = Values.integer(a[0]);
                    if (col < 1 || col > 9) throw new FlintError("a menu has columns 1 to 9");
                    ItemStack i = m.stack(a[1], true);
                    // Example: column 1 covers slots 0, 9, 18 and so on, one per row.
                    for (int row = 0; row < m.rows; row++) m.put(row * 9 + col - 1, i, null);
                    return null; })
                .method("clear", "()", "Removes every item and button.", (m, f, a) -> {
                    m.inventory.clear();
                    java.util.Arrays.fill(m.clicks, null);
                    // Dropping the paging state makes showPage, next and previous no-ops until
                    // pages is called again.
                    m.pageItems = null; m.pageAction = null;
                    return null; })

                .method("pages", "(items, [handler], ...args)",
                    "Shows a list of items over as many pages as needed, with previous/next buttons in the bottom row. "
                        + "The handler is called as handler(player, index, ...args, [click]); index starts at 0.", (m, f, a) -> {
                    // The bottom row is reserved for the buttons, so one row would leave no room
                    // for items.
                    if (m.rows < 2) throw new FlintError("a paged menu needs at least 2 rows (the bottom row holds the page buttons)");
                    if (!(a[0] instanceof Collection<?> c)) throw new FlintError("pages() needs a list of items");
                    // A missing or null handler leaves the page items without click handlers.
                    m.pageAction = a.length > 1 && a[1] != null
                        ? action(f, a, 1, 2, "(player, index, ...args, [click])") : null;
                    // The list is copied, so later changes to the script's list do not alter the
                    // pages.
                    m.pageItems = new ArrayList<>(c);
                    m.showPage(0);
                    return null; })
                .method("next", "()", "Shows the next page. Returns false on the last page.", (m, f, a) -> {
                    // The return value is true only if the page moved; on the last page, or on a
                    // menu that is not paged, the clamp leaves page as it was.
                    int before = m.page;
                    m.showPage(m.page + 1);
                    return m.page != before; })
                .method("previous", "()", "Shows the previous page. Returns false on the first page.", (m, f, a) -> {
                    int before = m.page;
                    m.showPage(m.page - 1);
                    return m.page != before; })

                .method("on_open", "(handler, ...args)", "Calls handler(player, ...args) whenever the menu is opened with menu.open or player.open.", (m, f, a) -> {
                    // Each call replaces the previous open handler.
                    m.onOpen = action(f, a, 0, 1, "(player, ...args)"); return null; })
                .method("on_close", "(handler, ...args)", "Calls handler(player, ...args) when a player closes the menu.", (m, f, a) -> {
                    m.onClose = action(f, a, 0, 1, "(player, ...args)"); return null; })
                .method("open", "(player)", "Opens the menu for a player.", (m, f, a) -> {
                    if (a[0] instanceof Player p) { m.open(p); return null; }
                    throw new FlintError("open() needs a player"); })
                .method("close", "([player])", "Closes the menu for one player, or for everyone who has it open.", (m, f, a) -> {
                    if (a.length > 0 && a[0] != null) {
                        // A player whose open menu is a different one is left alone.
                        if (a[0] instanceof Player p && menuOf(p.getOpenInventory().getTopInventory()) == m) p.closeInventory();
                    } else {
                        // The viewers list is copied first, because closing an inventory changes
                        // it during the loop.
                        for (org.bukkit.entity.HumanEntity h : new ArrayList<>(m.inventory.getViewers()))
                            h.closeInventory();
                    }
                    return null; }));

        e.modules.register("menus", "Chest menus with clickable buttons, pages and confirm dialogs.",
            () -> new MenusModule(e, plugin));
    }

    /** Owns the menus API and the click listeners; unloading closes menus. */
    static final class MenusModule extends dev.flint.engine.FlintModule {

        private final FlintPaper plugin;
        private final Clicks listener = new Clicks();

        MenusModule(Flint e, FlintPaper plugin) {
            super("menus");
            this.plugin = plugin;
            // With no plugin the listener is never registered, so buttons, locking and close
            // handlers have no effect.
            if (plugin != null) Bukkit.getPluginManager().registerEvents(listener, plugin);

            fn("create", "(title, [rows])", "Creates a menu with 1 to 6 rows (3 by default). Add buttons, then menu.open(player).", (f, a) ->
                new Menu(e, a[0], a.length > 1 ? Values.integer(a[1]) : 3));
            fn("slot", "(row, column)", "Slot number for a row and column, both starting at 1.", (f, a) -> {
                int row = Values.integer(a[0]), col = Values.integer(a[1]);
                if (row < 1 || row > 6 || col < 1 || col > 9)
                    throw new FlintError("rows go from 1 to 6 and columns from 1 to 9");
                // Example: row 2, column 3 gives 9 + 2 = slot 11.
                return (row - 1) * 9 + col - 1; });
            fn("confirm", "(player, title, on_yes, ...args)",
                "Opens a yes/no dialog. Calls on_yes(player, ...args) if the player confirms; closes either way.", (f, a) -> {
                if (!(a[0] instanceof Player p)) throw new FlintError("confirm() needs a player");
                Action yes = action(f, a, 2, 1, "(player, ...args)");
                // In the 3-row dialog, slots 11 and 15 are columns 3 and 7 of the middle row;
                // every other slot is a plain pane.
                Menu m = new Menu(e, a[1], 3);
                ItemStack pane = m.stack("gray_stained_glass_pane", true);
                for (int s = 0; s < 27; s++) m.put(s, pane, null);
                m.put(11, m.named("lime_concrete", "<green><bold>Confirm"), (who, c) -> {
                    // The dialog is closed before on_yes runs, so an inventory the handler opens
                    // is not closed right afterwards.
                    who.closeInventory();
                    yes.call(who, c, who);
                });
                m.put(15, m.named("red_concrete", "<red><bold>Cancel"), (who, c) -> who.closeInventory());
                m.open(p);
                return m; });
            fn("current", "(player)", "The menu a player has open, or none.", (f, a) -> {
                if (a[0] instanceof Player p) return menuOf(p.getOpenInventory().getTopInventory());
                throw new FlintError("current() needs a player"); });
        }

        /** Closes every open flint menu for all online players. */
        @Override public void reset() {
            // Without a plugin no listener was registered and there is nothing to schedule with.
            if (plugin == null) return;
            for (Player p : Bukkit.getOnlinePlayers()) {
                Runnable close = () -> {
                    if (menuOf(p.getOpenInventory().getTopInventory()) != null) p.closeInventory();
                };
                try {
                    // While the plugin is enabled, each close runs on that player's own scheduler;
                    // once it is disabled, the close runs directly. A failure for one player is
                    // swallowed so the rest are still handled.
                    if (plugin.isEnabled()) p.getScheduler().run(plugin, t -> close.run(), null);
                    else close.run();
                } catch (RuntimeException ignored) {}
            }
        }

        @Override public void onUnload() {
            reset();
            // Menus are closed before the listener is removed.
            org.bukkit.event.HandlerList.unregisterAll(listener);
        }
    }
}

/*
 * Gives each player a private scoreboard, kept by UUID, whose sidebar objective shows a title and
 * up to 15 lines of text. show creates the board on first use, registers an objective named
 * "flint" in the sidebar slot with a blank number format, writes each line as a scored entry and
 * clears entries left over from a longer list. hide forgets the board and restores the main
 * scoreboard only if that board is still the one the player sees; reset and unload do this for
 * every tracked player.
 */
package dev.flint.paper;

import dev.flint.engine.Flint;
import dev.flint.engine.FlintModule;
import dev.flint.vm.FlintError;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/** A per-player scoreboard sidebar whose lines are shown as text. */
final class PaperHud {

    private PaperHud() {
    }

    static void register(Flint engine, FlintPaper plugin) {
        engine.modules.register("sidebar", "A per-player panel on the right of the screen (scoreboard sidebar). Not available on Folia.",
                () -> new SidebarModule(engine));
    }

    static final class SidebarModule extends FlintModule {

        private static final String OBJECTIVE = "flint";

        private static final int MAX_LINES = 15;

        /**
         * Boards stay here until hide or reset, even after the player leaves, so a later show
         * reuses the same board.
         */
        private final Map<UUID, Scoreboard> boards = new ConcurrentHashMap<>();

        SidebarModule(Flint engine) {
            super("sidebar");

            fn("show", "(player, title, lines)",
                    "Shows or updates the player's sidebar. Lines is a list of up to 15 texts.",
                    (ctx, a) -> {
                        Player p = player(a[0]);
                        if (!(a[2] instanceof Collection<?> c)) throw new FlintError("sidebar lines must be a list");
                        List<Object> lines = new ArrayList<>(c);
                        if (lines.size() > MAX_LINES) throw new FlintError("a sidebar shows at most " + MAX_LINES + " lines");
                        Scoreboard sb = boards.get(p.getUniqueId());
                        if (sb == null) {
                            // Creating a new scoreboard throws UnsupportedOperationException on
                            // Folia, which is reported as a script error.
                            try {
                                sb = Bukkit.getScoreboardManager().getNewScoreboard();
                            } catch (UnsupportedOperationException e) {
                                throw new FlintError("sidebars are not available on Folia");
                            }
                            boards.put(p.getUniqueId(), sb);
                        }
                        Objective o = sb.getObjective(OBJECTIVE);
                        if (o == null) {
                            o = sb.registerNewObjective(OBJECTIVE, Criteria.DUMMY, engine.component(a[1]));
                            o.setDisplaySlot(DisplaySlot.SIDEBAR);
                            // The blank format drops the right-hand numbers: this is meant to read as text
                            o.numberFormat(NumberFormat.blank());
                        } else {
                            // When the objective already exists, only its title is updated and the
                            // number format set at creation is kept.
                            o.displayName(engine.component(a[1]));
                        }
                        // Each line is a distinct score entry; the number only changes its order
                        for (int i = 0; i < lines.size(); i++) {
                            Score score = o.getScore("line" + i);
                            // Scores count down, so three lines get 3, 2 and 1 and the first line
                            // sits at the top of the sidebar.
                            score.setScore(lines.size() - i);
                            score.customName(engine.component(lines.get(i) == null ? "" : lines.get(i)));
                        }
                        // Entries left from a longer earlier list are cleared; showing five lines
                        // and then three resets line3 and line4.
                        for (int i = lines.size(); i < MAX_LINES; i++) sb.resetScores("line" + i);
                        // If something else replaced the player's scoreboard, a later show puts
                        // this board back.
                        if (p.getScoreboard() != sb) p.setScoreboard(sb);
                        return null;
                    });

            fn("hide", "(player)", "Removes the player's sidebar.",
                    (ctx, a) -> {
                        hide(player(a[0]));
                        return null;
                    });

            fn("visible", "(player)", "True if the player has a Flint sidebar.",
                    (ctx, a) -> boards.containsKey(player(a[0]).getUniqueId()));
        }

        private static Player player(Object value) {
            if (value instanceof Player p) return p;
            throw new FlintError("expected a player");
        }

        /** Forgets the player's board and puts the main scoreboard back if the board was showing. */
        private void hide(Player p) {
            Scoreboard sb = boards.remove(p.getUniqueId());
            // If another scoreboard has replaced this one, the player keeps that scoreboard and
            // only the entry is forgotten.
            if (sb != null && p.getScoreboard() == sb)
                p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }

        @Override
        public void reset() {
            // Keys are copied first because hide removes entries while the loop runs; offline
            // players are skipped, and the clear below drops them too.
            for (UUID id : new ArrayList<>(boards.keySet())) {
                Player p = Bukkit.getPlayer(id);
                try {
                    if (p != null) hide(p);
                } catch (RuntimeException ignored) {
                }
            }
            boards.clear();
        }

        @Override
        public void onUnload() {
            reset();
        }
    }
}

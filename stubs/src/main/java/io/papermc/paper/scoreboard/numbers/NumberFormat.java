// Stand-in for the Paper API: only what the project calls, doing the real work.
package io.papermc.paper.scoreboard.numbers;

/** How a score's number is written; blank writes nothing. */
public interface NumberFormat {
    /**
     * A new object on each call, not Paper's shared instance.
     */
    static NumberFormat blank() { return new NumberFormat() {}; }
}

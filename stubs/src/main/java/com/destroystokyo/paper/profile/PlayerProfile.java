// Stand-in for the Paper API: only what the project calls, doing the real work.
package com.destroystokyo.paper.profile;

/** A player's name, as a head shows it. */
public class PlayerProfile {
    private final String name;

    public PlayerProfile(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}

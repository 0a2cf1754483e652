// Stand-in for the Paper API: only what the project calls, doing the real work.
package com.destroystokyo.paper.profile;

import java.util.UUID;

/** A player's name and id, as a head shows it. */
public class PlayerProfile {
    private final UUID id;
    private final String name;

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() { return name; }
}

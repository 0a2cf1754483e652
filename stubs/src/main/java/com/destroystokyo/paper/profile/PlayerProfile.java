// Stand-in for the Paper API: only what the project calls, doing the real work.
package com.destroystokyo.paper.profile;

import java.util.UUID;

/** A player's name, as a head shows it; the stand-in does not keep the id. */
public class PlayerProfile {
    private final String name;

    public PlayerProfile(UUID id, String name) {
        this.name = name;
    }

    public String getName() { return name; }
}

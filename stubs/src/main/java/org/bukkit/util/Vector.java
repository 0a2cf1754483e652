// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.util;

public class Vector {
    private final double x, y, z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public String toString() { return x + "," + y + "," + z; }
}

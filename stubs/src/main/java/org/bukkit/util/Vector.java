// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.util;

/** A velocity; the stand-in moves nothing by velocity, so it does not keep the coordinates. */
public class Vector {
    public Vector(double x, double y, double z) {}
}

package dev.flint.vm;

/** A script function compiled into a Chunk. */
public final class FnValue {
    public final String name;
    public final Chunk chunk;
    public FnValue(String name, Chunk chunk) { this.name = name; this.chunk = chunk; }
    /**
     * Same form as Native's, so scripts print both kinds of function alike.
     */
    @Override public String toString() { return "<fn " + name + ">"; }
}

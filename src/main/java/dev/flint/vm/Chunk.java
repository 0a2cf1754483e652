package dev.flint.vm;

/** One compiled function body (or a script's top-level code). */
public final class Chunk {
    /**
     * The "?" defaults keep name and script non-null until they are set.
     */
    public String name = "?";
    public String script = "?";
    public int[] code = new int[0];
    public int[] lines = new int[0]; // source line per instruction
    public Object[] consts = new Object[0];
    public int nParams;
    public int minArgs;
    public int nLocals;
    public int[] tries = new int[0];
}

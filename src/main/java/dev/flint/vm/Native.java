/*
 * Wraps a host function so scripts can call it, with an accepted argument range parsed once from
 * the signature string. call rejects counts outside that range with a FlintError that names the
 * signature, then runs the function and wraps its result through Values.wrap.
 */
package dev.flint.vm;

/** A host function callable from scripts. */
public final class Native {
    public interface Fn { Object call(Fiber fiber, Object[] args) throws Exception; }

    public final String name;
    public final String sig;
    public final String doc;
    private final int min, max; // accepted argument count, receiver included for methods
    private final int self;     // leading receiver argc (0 for a global)
    private final Fn fn;

    public Native(String name, String sig, String doc, Fn fn) { this(name, sig, doc, fn, 0); }

    public Native(String name, String sig, String doc, Fn fn, int self) {
        this.name = name;
        this.sig = sig;
        this.doc = doc;
        this.fn = fn;
        this.self = self;
        // Count required and total parameters from the signature: '[' starts the optional ones,
        // '...' accepts any number.
        int lo = 0, hi = 0;
        String body = sig.trim();
        if (body.startsWith("(")) body = body.substring(1);
        if (body.endsWith(")")) body = body.substring(0, body.length() - 1);
        boolean optional = false;
        for (var raw : body.split(",")) {
            var p = raw.trim();
            if (p.isEmpty()) continue;
            // Once a bracket is seen, every later parameter counts as optional, so "(a, [b], c)"
            // gives lo 1 and hi 3.
            if (p.startsWith("[")) optional = true;
            // For "(a, ...)", hi becomes Integer.MAX_VALUE - 8, so adding self up to 8 cannot
            // overflow.
            if (p.replace("[", "").startsWith("...")) hi = Integer.MAX_VALUE - 8;
            else { hi++; if (!optional) lo++; }
        }
        min = lo + self;
        max = hi + self;
    }

    public Object call(Fiber fiber, Object[] args) throws Exception {
        if (args.length < min || args.length > max) {
            // The reported count leaves out the receiver, matching how the signature lists
            // parameters.
            int got = args.length - self;
            throw new FlintError(name + sig + " was given " + got + (got == 1 ? " argument" : " arguments"));
        }
        var r = fn.call(fiber, args);
        // SUSPEND must pass through unwrapped because Fiber compares it by identity to park the
        // fiber.
        return r == Fiber.SUSPEND ? r : Values.wrap(r);
    }

    @Override public String toString() { return "<fn " + name + ">"; }
}

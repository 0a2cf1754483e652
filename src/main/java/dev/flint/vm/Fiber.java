package dev.flint.vm;

import dev.flint.engine.Flint;
import dev.flint.engine.Script;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** A single running script: one call stack, suspended and resumed through the host platform's scheduler. */
public final class Fiber {
    /** Returned by a native/opcode to mean "park this fiber, I will resume it later" (a {@code wait}). */
    public static final Object SUSPEND = new Object();
    /** Deepest script call depth before reporting infinite recursion. */
    private static final int MAX_DEPTH = 200;

    /**
     * Per-call state. pc is written back only when the frame is left (call, suspend, error). base
     * is the stack depth on entry, so the frame's temporaries lie above it.
     */
    private static final class Frame {
        Chunk chunk; int pc; Object[] locals; int base;
    }

    public final Script script;
    public final Flint engine;
    public final Object anchor;

    /**
     * Operand stack. sp is the next free slot. It starts non-empty so the doubling in push never
     * copies to length zero.
     */
    private Object[] stack = new Object[32];
    private int sp;
    private Frame[] frames = new Frame[8];
    private int fp;
    private boolean done;
    private boolean awaiting;     // suspended, waiting for the platform to resume us
    private Object pendingValue;  // value to push when resumed
    private Throwable pendingError; // error to throw when resumed
    private long budget;           // back-edges remaining without a wait — guards runaway loops
    private Object result;         // the value 'return'ed, for a cross-script call
    private Fiber parent;          // the script that asked for that value, if any
    private boolean detached;      // the caller was yielded and is parked waiting for [result]
    private String failure;        // how the result became an error, if it did
    private int callDepth;         // how deep inside call-to-call nesting this fiber is

    private Fiber(Script script, Object anchor) {
        this.script = script; this.engine = script.engine; this.anchor = anchor;
    }

    /** Create a fiber and run it until it finishes or suspends. */
    public static Fiber start(Script script, Chunk chunk, Object anchor, Object... args) {
        var f = new Fiber(script, anchor);
        // Sized for whichever is larger, so surplus args still fit and unused locals start as
        // null.
        var locals = new Object[Math.max(chunk.nLocals, args.length)];
        System.arraycopy(args, 0, locals, 0, args.length);
        f.pushFrame(chunk, locals);
        f.run();
        return f;
    }

    /** The value this script {@code return}ed (cross-script call), or {@code none}. */
    public Object result() { return result; }

    /** This script has finished: hand its result back to whoever called it. */
    private void finished() {
        // Only a detached caller is parked waiting. A call that finishes inside call() hands back
        // its result directly, so resuming here too would deliver it twice.
        if (parent != null && detached)
            parent.resume(result, failure == null ? null : new FlintError(failure));
    }

    /** Run {@code chunk} in a new fiber of the called script on behalf of {@code caller}. Returns its result
     *  if it finishes right away; otherwise returns {@link #SUSPEND} and the caller is resumed with the
     *  result (or failure) once the called fiber finishes. */
    public static Object call(Script script, Chunk chunk, Fiber caller, Object[] args) {
        if (script == null || script.unloaded)
            throw new FlintError("the script that defines " + chunk.name + "() is not loaded");
        // Caps the chain of cross-script calls. MAX_DEPTH separately caps frames inside one fiber.
        if (caller.callDepth >= 50)
            throw new FlintError("too many nested calls between scripts");
        var f = new Fiber(script, caller.anchor);
        f.parent = caller;
        f.callDepth = caller.callDepth + 1;
        var locals = new Object[Math.max(chunk.nLocals, args.length)];
        System.arraycopy(args, 0, locals, 0, args.length);
        f.pushFrame(chunk, locals);
        // run() locks on f. Holding the lock until detached is set keeps a resume on another
        // thread from finishing f before detached is true, which would leave the caller parked
        // forever.
        synchronized (f) {
            f.run();
            // Already finished: its result (or failure) comes back directly, no extra step.
            if (f.done) {
                if (f.failure != null) throw new FlintError(f.failure);
                return f.result;
            }
            f.detached = true;
            return SUSPEND;
        }
    }

    public boolean isDone() { return done; }

    /** Runs {@code task} asynchronously and resumes this fiber with its outcome; returns SUSPEND so the VM parks. */
    public Object await(Callable<Object> task) {
        engine.platform.async(() -> {
            Object value = null; Throwable error = null;
            try { value = task.call(); } catch (Throwable t) { error = t; }
            resume(value, error);
        });
        return SUSPEND;
    }

    /**
     * The value is consumed only if a native suspended (awaiting). A wake-up after WAIT pushes
     * nothing.
     */
    public void resume(Object value, Throwable error) {
        pendingValue = value; pendingError = error;
        engine.platform.later(anchor, 0L, this::run);
    }

    /** Run until the script finishes, suspends, or errors. Never throws. Holds the fiber's lock so two
     *  threads can't run it at once. */
    public synchronized void run() {
        if (done) return;
        // A detached caller is parked waiting on this fiber, so it is told the callee is gone.
        if (script.unloaded) {
            done = true;
            failure = "the script that defines " + frames[0].chunk.name + "() is not loaded";
            finished();
            return;
        }
        // The loop budget restarts on every run, so each wait or resume gives the script a fresh
        // count.
        budget = engine.loopLimit;
        // Resume from a suspension by pushing the awaited value/handle, or by re-throwing on the failing op.
        Throwable inject = null;
        // A native returned SUSPEND. Its outcome becomes that call's result, or the error it
        // raised.
        if (awaiting) {
            awaiting = false;
            if (pendingError != null) inject = pendingError;
            else push(Values.wrap(pendingValue));
            pendingValue = null; pendingError = null;
        }
        while (true) {
            // The injected error is thrown inside the try so it reaches handle() as if the
            // suspended call had failed. It passes top=false because f.pc already points past that
            // call.
            boolean injected = inject != null;
            try {
                if (injected) { var t = inject; inject = null; throw t; }
                loop();
                return; // SUSPEND (parked) or finished — the platform calls us back
            } catch (Throwable t) {
                // true means a try handler was found and pc moved to it; loop again from there.
                if (!handle(t, !injected)) return;
            }
        }
    }

    private static String message(Throwable t) {
        // Script errors keep their own text. Other exceptions are prefixed with their class name,
        // e.g. "NullPointerException: x".
        if (t instanceof FlintError) return t.getMessage();
        if (t instanceof StackOverflowError) return "stack overflow";
        var m = t.getMessage();
        if (t instanceof SQLException)
            return "database error: " + m;
        return m != null ? t.getClass().getSimpleName() + ": " + m : t.getClass().getSimpleName();
    }

    /** Deliver an error to the script's {@code try}, or report it and stop.
     *  Returns true if the script should keep running (resumed at the handler). */
    private boolean handle(Throwable t, boolean top) {
        var msg = message(t);
        var trace = new ArrayList<String>();
        while (fp > 0) { // walk frames; no handler here: stop at each function boundary for the trace
            var f = frames[fp - 1];
            // loop() pins the faulting frame's pc to the op start. A caller frame, or a resumed
            // one, holds the pc after its call, so pc - 1 still falls inside the call instruction.
            var at = top ? f.pc : f.pc - 1; // first frame faulted at pc; other frames sit just past the call
            var tr = f.chunk.tries;
            // The try table holds triples: start inclusive, end exclusive, handler pc.
            for (int i = 0; i < tr.length; i += 3) {
                if (at >= tr[i] && at < tr[i + 1]) {
                    while (sp > f.base) stack[--sp] = null;
                    push(msg);
                    f.pc = tr[i + 2];
                    return true;
                }
            }
            var line = at >= 0 && at < f.chunk.lines.length ? f.chunk.lines[at] : 0;
            trace.add(f.chunk.name + " (" + f.chunk.script + ":" + line + ")");
            // Frames without a handler are discarded while walking, so a later handler runs in the
            // right frame.
            frames[--fp] = null;
            top = false;
        }
        done = true;
        // A function called from another script: hand the failure to the caller, who re-raises it.
        if (parent != null) {
            // Records the innermost frame only. When the call finished synchronously, call()
            // rethrows this; when detached, finished() resumes the caller with it.
            failure = trace.isEmpty() ? msg : msg + " (in " + trace.get(0) + ")";
            finished();
            return false;
        }
        // trace runs innermost first, so the first entry is where the error occurred.
        var sb = new StringBuilder("Script error in ").append(trace.isEmpty() ? script.name : trace.get(0)).append(": ").append(msg);
        for (int i = 1; i < trace.size(); i++) sb.append("\n    called from ").append(trace.get(i));
        engine.platform.error(sb.toString());
        if (engine.debug && !(t instanceof FlintError)) t.printStackTrace();
        return false;
    }

    // --- stacks ---

    private void push(Object v) {
        if (sp == stack.length) stack = Arrays.copyOf(stack, sp * 2);
        stack[sp++] = v;
    }

    /**
     * Clears the slot so a popped value is not kept alive by the array.
     */
    private Object pop() { var v = stack[--sp]; stack[sp] = null; return v; }

    private Frame pushFrame(Chunk chunk, Object[] locals) {
        // Counts frames in this fiber only, so deep recursion fails with a script error rather
        // than growing without limit.
        if (fp >= MAX_DEPTH) throw new FlintError("too many nested function calls (infinite recursion?)");
        if (fp == frames.length) frames = Arrays.copyOf(frames, fp * 2);
        var f = new Frame();
        f.chunk = chunk; f.locals = locals; f.base = sp;
        frames[fp++] = f;
        return f;
    }

    /** Check arity, move the {@code argc} arguments off the stack into a new frame's locals, and clear
     *  those slots plus {@code extra} slots below them (the callee, for a dynamic call). */
    private Frame enter(Chunk chunk, int argc, int extra) {
        // Arguments beyond nParams are rejected, not ignored. Missing optional ones stay null in
        // locals.
        if (argc < chunk.minArgs || argc > chunk.nParams)
            throw new FlintError(chunk.name + "() takes "
                    + (chunk.minArgs == chunk.nParams ? "" + chunk.nParams : chunk.minArgs + " to " + chunk.nParams)
                    + " argument" + (chunk.nParams == 1 ? "" : "s") + " but was given " + argc);
        var locals = new Object[chunk.nLocals];
        // Assumes nLocals >= nParams, so the argc arguments fit in the first slots.
        System.arraycopy(stack, sp - argc, locals, 0, argc);
        for (int i = 0; i < argc + extra; i++) stack[--sp] = null;
        return pushFrame(chunk, locals);
    }

    private Object[] popArgs(int n) {
        var a = new Object[n];
        // Keeps push order: a[0] is the deepest value, which for methods is the receiver.
        System.arraycopy(stack, sp - n, a, 0, n);
        for (int i = 0; i < n; i++) stack[--sp] = null;
        return a;
    }

    // --- the dispatch loop ---

    private void loop() throws Throwable {
        // Frame fields are cached in locals for speed. They must be reloaded whenever f changes
        // (calls and RETURN).
        var f = frames[fp - 1];
        int[] code = f.chunk.code;
        Object[] k = f.chunk.consts;
        Object[] L = f.locals;
        int pc = f.pc, ipc = pc;
        try {
        while (true) {
            ipc = pc;
            switch (code[pc++]) {
                case Op.CONST -> push(k[code[pc++]]);
                case Op.NIL -> push(null);
                case Op.TRUE -> push(true);
                case Op.FALSE -> push(false);
                case Op.POP -> { stack[--sp] = null; }
                case Op.DUP -> push(stack[sp - 1]);
                case Op.DUP2 -> { var a = stack[sp - 2]; var b = stack[sp - 1]; push(a); push(b); }
                case Op.LOADL -> push(L[code[pc++]]);
                case Op.STOREL -> L[code[pc++]] = pop();
                case Op.LOADG -> push(script.globals[code[pc++]]);
                case Op.STOREG -> script.globals[code[pc++]] = pop();
                case Op.LOADP -> push(script.persist[code[pc++]]);
                case Op.STOREP -> { int i = code[pc++]; script.persist[i] = pop(); script.dirty[i] = true; }
                case Op.INITP -> {
                    int i = code[pc++]; var v = pop();
                    if (!script.persistLoaded[i]) { script.persist[i] = v; script.dirty[i] = true; }
                }
                case Op.DIRTY -> script.dirty[code[pc++]] = true;

                // Fast path for two numbers; every other mix goes to Values.
                case Op.ADD -> { var b = pop(); var a = pop(); push(a instanceof Double na && b instanceof Double nb ? na + nb : Values.add(a, b)); }
                case Op.SUB -> { var b = pop(); var a = pop(); push(a instanceof Double na && b instanceof Double nb ? na - nb : Values.sub(a, b)); }
                case Op.MUL -> { var b = pop(); var a = pop(); push(a instanceof Double na && b instanceof Double nb ? na * nb : Values.mul(a, b)); }
                case Op.DIV -> { var b = pop(); var a = pop(); push(Values.div(a, b)); }
                case Op.MOD -> { var b = pop(); var a = pop(); push(Values.mod(a, b)); }
                case Op.NEG -> push(-Values.num(pop()));
                case Op.NOT -> push(!Values.truthy(pop()));

                case Op.EQ -> { var b = pop(); var a = pop(); push(Values.equal(a, b)); }
                case Op.NE -> { var b = pop(); var a = pop(); push(!Values.equal(a, b)); }
                case Op.LT -> { var b = pop(); var a = pop(); push(Values.compare(a, b) < 0); }
                case Op.LE -> { var b = pop(); var a = pop(); push(Values.compare(a, b) <= 0); }
                case Op.GT -> { var b = pop(); var a = pop(); push(Values.compare(a, b) > 0); }
                case Op.GE -> { var b = pop(); var a = pop(); push(Values.compare(a, b) >= 0); }
                // Operands are element, then container, so the container is the right-hand value.
                case Op.IN -> { var b = pop(); var a = pop(); push(Values.contains(b, a)); }

                case Op.JUMP -> pc = code[pc];
                case Op.JIF -> { int t = code[pc++]; if (!Values.truthy(pop())) pc = t; }
                // Short-circuit: on a jump the tested value stays as the expression's result;
                // otherwise it is dropped.
                case Op.JIF_KEEP -> { int t = code[pc++]; if (!Values.truthy(stack[sp - 1])) pc = t; else stack[--sp] = null; }
                case Op.JIT_KEEP -> { int t = code[pc++]; if (Values.truthy(stack[sp - 1])) pc = t; else stack[--sp] = null; }
                // LOOP marks a backward jump. Counting only these bounds loops without charging
                // straight-line code.
                case Op.LOOP -> {
                    if (--budget < 0)
                        throw new FlintError("loop ran more than " + engine.loopLimit + " times without a 'wait' (stopped to protect the server; raise loop-limit in config if intended)");
                    pc = code[pc];
                }

                case Op.MAKE_LIST -> {
                    int n = code[pc++];
                    List<Object> l = Values.list();
                    for (int i = sp - n; i < sp; i++) l.add(stack[i]);
                    for (int i = 0; i < n; i++) stack[--sp] = null;
                    push(l);
                }
                case Op.MAKE_MAP -> {
                    int n = code[pc++];
                    Map<String, Object> m = Values.map();
                    // Keys and values alternate, with each key below its value. Entries whose
                    // value is none are left out, and a repeated key keeps the later value.
                    for (int i = sp - 2 * n; i < sp; i += 2) if (stack[i + 1] != null) m.put(Values.key(stack[i]), stack[i + 1]);
                    for (int i = 0; i < 2 * n; i++) stack[--sp] = null;
                    push(m);
                }
                case Op.CONCAT -> {
                    int n = code[pc++];
                    var sb = new StringBuilder();
                    for (int i = sp - n; i < sp; i++) sb.append(Display.str(stack[i]));
                    for (int i = 0; i < n; i++) stack[--sp] = null;
                    push(sb.toString());
                }
                case Op.GET_INDEX -> { var i = pop(); var o = pop(); push(Values.getIndex(o, i)); }
                case Op.SET_INDEX -> { var v = pop(); var i = pop(); var o = pop(); Values.setIndex(o, i, v); }

                case Op.GET_MEMBER -> { String name = (String) k[code[pc++]]; push(getMember(pop(), name)); }
                case Op.SET_MEMBER -> { String name = (String) k[code[pc++]]; var v = pop(); setMember(pop(), name, v); }

                case Op.CALL -> {
                    int argc = code[pc++];
                    // The callee sits just below its arguments, e.g. with argc=2 it is at sp-3.
                    var callee = stack[sp - argc - 1];
                    if (callee instanceof FnValue fn) {
                        f.pc = pc;
                        f = enter(fn.chunk, argc, 1);
                        code = f.chunk.code; k = f.chunk.consts; L = f.locals; pc = 0;
                    } else if (callee instanceof Native nat) {
                        var args = popArgs(argc);
                        stack[--sp] = null; // the callee slot
                        var r = nat.call(this, args);
                        // Saving pc past the call makes the resumed value land as this call's
                        // result.
                        if (r == SUSPEND) { f.pc = pc; awaiting = true; return; }
                        push(r);
                    } else {
                        throw new FlintError(callee == null ? "cannot call none"
                                : "'" + engine.typeName(callee) + "' is not a function");
                    }
                }
                case Op.CALL_FN -> {
                    // Direct call of a script function known at compile time: no callee slot on the stack.
                    var fn = (FnValue) k[code[pc++]];
                    int argc = code[pc++];
                    f.pc = pc;
                    f = enter(fn.chunk, argc, 0);
                    code = f.chunk.code; k = f.chunk.consts; L = f.locals; pc = 0;
                }
                case Op.CALL_NATIVE -> {
                    // Direct call of a native known at compile time: no callee slot on the stack.
                    var nat = (Native) k[code[pc++]];
                    var r = nat.call(this, popArgs(code[pc++]));
                    if (r == SUSPEND) { f.pc = pc; awaiting = true; return; }
                    push(r);
                }
                case Op.CALL_METHOD -> {
                    String name = (String) k[code[pc++]];
                    int argc = code[pc++]; // arguments, not counting the receiver
                    var args = popArgs(argc + 1);
                    var r = callMethod(args, name);
                    if (r == SUSPEND) { f.pc = pc; awaiting = true; return; }
                    push(r);
                }

                case Op.RETURN -> {
                    var v = pop();
                    while (sp > f.base) stack[--sp] = null;
                    frames[--fp] = null;
                    // The fiber's first frame returned, so this is the fiber's result.
                    if (fp == 0) { result = v; done = true; finished(); return; }
                    f = frames[fp - 1];
                    code = f.chunk.code; k = f.chunk.consts; L = f.locals;
                    pc = f.pc;
                    push(v);
                }

                case Op.TO_ITER -> {
                    boolean pairs = code[pc++] == 1;
                    push(Values.iter(pop(), pairs));
                }
                case Op.ITER_NEXT -> {
                    // The iterator lives in a local slot. When it is exhausted, control jumps to t
                    // and nothing is pushed.
                    var it = (Values.Iter) L[code[pc++]];
                    int t = code[pc++];
                    if (it.i >= it.items.length) pc = t;
                    else push(it.items[it.i++]);
                }
                case Op.UNPACK2 -> { var pair = (Object[]) pop(); push(pair[0]); push(pair[1]); }

                case Op.WAIT -> {
                    long ms = Values.millis(pop());
                    f.pc = pc;
                    // Zero or negative waits still defer by at least 1 ms instead of running
                    // inline.
                    engine.platform.later(anchor, Math.max(1L, ms), this::run);
                    return; // suspend
                }
                case Op.SEND -> { var target = pop(); var msg = pop(); engine.send(target, msg); }
                case Op.BROADCAST -> engine.broadcast(pop());
                case Op.CANCEL -> engine.cancelEvent(pop());

                default -> throw new IllegalStateException("bad opcode " + code[ipc]);
            }
        }
        } catch (Throwable t) {
            // The resolved frame, possibly a callee, gets the start of the faulting op, which
            // handle() uses as-is.
            f.pc = ipc; // pin the faulting op for error reporting
            throw t;
        }
    }

    // --- host objects ---

    private Object getMember(Object o, String name) throws Exception {
        if (o == null) throw new FlintError("cannot read '" + name + "' of none");
        if (o instanceof Map<?, ?> m) {
            var v = m.get(name);
            // Map entries shadow mapped properties. A missing key on a Map falls through to the
            // properties, then reads as none.
            if (v != null) return v;
        }
        var r = engine.types.resolve(o.getClass());
        var p = r.props.get(name);
        if (p != null) return Values.wrap(p.get().get(o));
        if (o instanceof Map) return null;
        // Java reflection fallback, unless the name is a known method of the type.
        if (engine.javaAccess && !r.methods.containsKey(name)) {
            var v = Reflect.get(engine, o, name);
            if (v != Reflect.MISSING) return v;
        }
        if (r.methods.containsKey(name))
            throw new FlintError("'" + name + "' is a method of " + r.name + ": call it with ." + name + "()");
        throw new FlintError(r.name + " has no property '" + name + "'" + Compiler.suggest(name, r.props.keySet()));
    }

    private void setMember(Object o, String name, Object v) throws Exception {
        if (o == null) throw new FlintError("cannot set '" + name + "' of none");
        if (o instanceof Map<?, ?> m) { Values.setIndex(m, name, v); return; }
        var r = engine.types.resolve(o.getClass());
        var p = r.props.get(name);
        // A mapped property with a setter wins; otherwise Java reflection gets a try before reporting.
        if (p != null && p.set() != null || !engine.javaAccess || !Reflect.set(engine, o, name, v)) {
            if (p == null)
                throw new FlintError(r.name + " has no property '" + name + "'" + Compiler.suggest(name, r.props.keySet()));
            if (p.set() == null) throw new FlintError("property '" + name + "' of " + r.name + " is read-only");
            p.set().set(o, v);
        }
    }

    private Object callMethod(Object[] args, String name) throws Exception {
        var recv = args[0];
        if (recv == null) throw new FlintError("cannot call '" + name + "' on none");
        var r = engine.types.resolve(recv.getClass());
        var m = r.methods.get(name);
        if (m != null) return m.call(this, args);
        // Getter used with () as a forgiving nicety.
        if (r.props.containsKey(name) && args.length == 1) return Values.wrap(r.props.get(name).get().get(recv));
        if (engine.javaAccess) {
            var v = Reflect.call(engine, args, name);
            if (v != Reflect.MISSING) return v;
        }
        throw new FlintError(r.name + " has no method '" + name + "'" + Compiler.suggest(name, r.methods.keySet()));
    }
}

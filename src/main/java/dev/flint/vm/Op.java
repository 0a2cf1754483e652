/*
 * Gives each opcode the int the fiber's dispatch loop switches on, with any operands stored inline
 * after it in the code array, so every value must stay distinct.
 */
package dev.flint.vm;

/** Bytecode opcodes. Operands follow the opcode in the code array. */
public final class Op {
    public static final int CONST = 0, NIL = 1, TRUE = 2, FALSE = 3, POP = 4, DUP = 5, DUP2 = 6;
    public static final int LOADL = 7, STOREL = 8, LOADG = 9, STOREG = 10, LOADP = 11, STOREP = 12, INITP = 13, DIRTY = 14;
    public static final int ADD = 15, SUB = 16, MUL = 17, DIV = 18, MOD = 19, NEG = 20, NOT = 21;
    public static final int EQ = 22, NE = 23, LT = 24, LE = 25, GT = 26, GE = 27, IN = 28;
    public static final int JUMP = 29, JIF = 30, JIF_KEEP = 31, JIT_KEEP = 32, LOOP = 33;
    public static final int MAKE_LIST = 34, MAKE_MAP = 35, CONCAT = 36;
    public static final int GET_INDEX = 37, SET_INDEX = 38;
    public static final int GET_MEMBER = 39, SET_MEMBER = 40;
    /**
     * CALL expects the callee on the stack below its arguments, while CALL_FN and CALL_NATIVE read
     * a constant index and an argument count and push no callee.
     */
    public static final int CALL = 41, CALL_FN = 42, CALL_NATIVE = 43, CALL_METHOD = 44, RETURN = 45;
    public static final int TO_ITER = 46, ITER_NEXT = 47, UNPACK2 = 48;
    public static final int WAIT = 49, SEND = 50, BROADCAST = 51, CANCEL = 52;

    /**
     * A private constructor keeps this a holder of constants only.
     */
    private Op() {}
}

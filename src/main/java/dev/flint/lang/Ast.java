/*
 * Defines the immutable syntax-tree nodes for Flint source as records, in two closed families:
 * expressions (Expr) and statements (Stmt). Every node records the source line it came from
 * through the shared line() method. Children are held directly, as nested nodes, lists of nodes or
 * plain strings, so a whole script forms one tree of these records.
 */
package dev.flint.lang;

import java.util.List;
import java.util.Map;

public final class Ast {
    /**
     * The private constructor keeps Ast from being instantiated; it only groups the node types.
     */
    private Ast() {}

    /**
     * The permits list fixes the set of expression kinds, so a switch over an Expr can cover every
     * case without a default; a new kind must be added here as well as declared below.
     */
    public sealed interface Expr permits
            Num, Str, Interp, Bool, None, Dur, Name, ListLit, MapLit, Unary, Binary, Cond, Call, Member, Index {
        int line();
    }
    public record Num(double value, int line) implements Expr {}
    public record Str(String value, int line) implements Expr {}
    /** Interpolated string: literal text parts and {expression} holes. */
    public record Interp(List<Expr> parts, int line) implements Expr {}
    public record Bool(boolean value, int line) implements Expr {}
    public record None(int line) implements Expr {}
    public record Dur(long millis, int line) implements Expr {}   // duration literal, stored as ms
    public record Name(String name, int line) implements Expr {}
    public record ListLit(List<Expr> items, int line) implements Expr {}
    /**
     * Keys and values are stored as two lists rather than pairs.
     */
    public record MapLit(List<Expr> keys, List<Expr> values, int line) implements Expr {}
    public record Unary(String op, Expr operand, int line) implements Expr {}     // - not
    public record Binary(String op, Expr left, Expr right, int line) implements Expr {}
    public record Cond(Expr test, Expr then, Expr otherwise, int line) implements Expr {}
    public record Call(Expr callee, List<Expr> args, int line) implements Expr {}
    /**
     * The member name is a plain string, not an expression; a computed key uses Index instead.
     */
    public record Member(Expr obj, String name, int line) implements Expr {}
    public record Index(Expr obj, Expr index, int line) implements Expr {}

    /**
     * Closed in the same way as Expr: a new statement kind must be listed here before any record
     * can implement Stmt.
     */
    public sealed interface Stmt permits
            Import, FromImport, Persist, Assign, ExprStmt, If, While, For, Break, Continue, Return, Pass,
            Wait, Send, Broadcast, Cancel, Try, FnDecl, OnDecl, CommandDecl, EveryDecl {
        int line();
    }
    public record Import(List<String> modules, List<String> aliases, int line) implements Stmt {}
    public record FromImport(String module, List<String> names, int line) implements Stmt {}
    public record Persist(String name, Expr init, int line) implements Stmt {}
    /** Plain `=` and augmented `+=`/`-=`/`*=`/`/=` assignment. */
    public record Assign(Expr target, String op, Expr value, int line) implements Stmt {}
    public record ExprStmt(Expr expr, int line) implements Stmt {}
    /**
     * The leading test/body branches are held as two separate lists, with otherwise kept apart as
     * its own list.
     */
    public record If(List<Expr> tests, List<List<Stmt>> blocks, List<Stmt> otherwise, int line) implements Stmt {}
    public record While(Expr test, List<Stmt> body, int line) implements Stmt {}
    /**
     * var2 is a second loop variable next to var, both bound by name rather than by expression.
     */
    public record For(String var, String var2, Expr iter, List<Stmt> body, int line) implements Stmt {}
    public record Break(int line) implements Stmt {}
    public record Continue(int line) implements Stmt {}
    public record Return(Expr value, int line) implements Stmt {}
    public record Pass(int line) implements Stmt {}
    public record Wait(Expr duration, int line) implements Stmt {}
    public record Send(Expr message, Expr target, int line) implements Stmt {}
    public record Broadcast(Expr message, int line) implements Stmt {}
    public record Cancel(int line) implements Stmt {}
    /** try block with a catch handler binding the error to {@code errName}. */
    public record Try(List<Stmt> body, String errName, List<Stmt> handler, int line) implements Stmt {}

    /** Parameter: name, optional type annotation, and an optional default. */
    public record Param(String name, String type, Expr def, int line) {}
    /**
     * Parameters use Param, so each one can carry a type annotation and a default expression.
     */
    public record FnDecl(String name, List<Param> params, List<Stmt> body, int line) implements Stmt {}

    /** on <event>: body, with an optional filter */
    public record OnDecl(String event, String filter, List<Stmt> body, int line) implements Stmt {}

    /** command name <a> <b> ... : body   (metadata optional). */
    public record CommandDecl(String name, List<Param> params,
                              Map<String, List<String>> meta, List<Stmt> body, int line) implements Stmt {}

    /** every <duration> : body */
    public record EveryDecl(long millis, List<Stmt> body, int line) implements Stmt {}
}

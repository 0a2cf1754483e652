/*
 * Turns Flint source into a list of statement nodes by recursive descent over the tokens from
 * Lexer.lex. A single cursor p walks the shared token list, and the peek, accept and expect
 * helpers move it and raise FlintSyntaxError at the offending token's line and column. program
 * reads top-level statements, and statement dispatches on a leading keyword, allowing declarations
 * only at top level. block and commandDecl consume ':' NEWLINE INDENT … DEDENT. Expressions
 * descend from the conditional form through or, and, not, comparison, additive, multiplicative,
 * unary and postfix down to primary, so each level binds tighter than the one above it. String
 * literals are split into text and {expr} parts, and each part is parsed by a fresh nested Parser.
 */
package dev.flint.lang;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Recursive-descent parser: indentation tokens in, AST out. Errors carry line:col. */
public final class Parser {

    // ---- duration units: suffix -> milliseconds (ticks are 50ms) ----
    private static final Map<String, Long> UNITS = Map.ofEntries(
            Map.entry("tick", 50L), Map.entry("ticks", 50L),
            Map.entry("ms", 1L), Map.entry("millisecond", 1L), Map.entry("milliseconds", 1L),
            Map.entry("second", 1000L), Map.entry("seconds", 1000L),
            Map.entry("minute", 60_000L), Map.entry("minutes", 60_000L),
            Map.entry("hour", 3_600_000L), Map.entry("hours", 3_600_000L),
            Map.entry("day", 86_400_000L), Map.entry("days", 86_400_000L));

    /** Metadata keys accepted at the top of a command body, each followed by one or more strings. */
    private static final Set<String> COMMAND_META =
            Set.of("permission", "aliases", "description", "usage", "executor", "cooldown_message");

    /**
     * Assignment is recognised only after a full expression has been parsed, so the target's shape
     * is checked afterwards rather than predicted.
     */
    private static final Set<String> ASSIGN_OPS = Set.of("=", "+=", "-=", "*=", "/=");

    /**
     * Read by index. peek(k) clamps to the last token, so lookahead near the end returns that
     * token instead of going out of range.
     */
    private final List<Token> toks;
    /**
     * Index of the next unread token. Every parse method advances it in place, so methods must run
     * in grammar order and never rewind.
     */
    private int p;

    private Parser(List<Token> toks) { this.toks = toks; }

    /**
     * Lexes the whole source once, then parses it as a top-level program.
     */
    public static List<Ast.Stmt> parse(String source) {
        return new Parser(Lexer.lex(source)).program();
    }

    // ---- cursor + error helpers ----

    private Token peek() { return toks.get(p); }
    /**
     * Lookahead that clamps to the final token, so peek(1) and peek(2) near the end are safe to
     * call.
     */
    private Token peek(int k) { return toks.get(Math.min(p + k, toks.size() - 1)); }
    /**
     * Returns the current token and advances past it. Callers use it once they already know the
     * token's kind.
     */
    private Token next() { return toks.get(p++); }
    private boolean isOp(String s) { return peek().is(Token.Type.OP, s); }
    private boolean isKw(String s) { return peek().is(Token.Type.KW, s); }

    /**
     * Consumes only on a match and leaves p untouched otherwise, so callers can probe for optional
     * syntax.
     */
    private boolean acceptOp(String s) { if (isOp(s)) { p++; return true; } return false; }
    private boolean acceptKw(String s) { if (isKw(s)) { p++; return true; } return false; }

    /**
     * Builds the error rather than throwing it, so callers write throw err(...) and the compiler
     * sees the branch end.
     */
    private FlintSyntaxError err(Token t, String msg) {
        return new FlintSyntaxError(msg, t.line(), t.col());
    }

    private void expectOp(String s) {
        if (!acceptOp(s)) throw err(peek(), "expected '" + s + "' but found " + peek().describe());
    }

    private void expectKw(String s) {
        if (!acceptKw(s)) throw err(peek(), "expected '" + s + "' but found " + peek().describe());
    }

    /**
     * Accepts only a plain identifier. A keyword in that spot, such as for used as a variable
     * name, gets an extra note that it is reserved.
     */
    private String ident(String what) {
        Token t = peek();
        if (t.type() != Token.Type.IDENT) {
            String extra = t.type() == Token.Type.KW ? " ('" + t.text() + "' is a reserved word)" : "";
            throw err(t, "expected " + what + " but found " + t.describe() + extra);
        }
        p++;
        return t.text();
    }

    /** Any word, keyword included — member access (player.name) and import module names. */
    private String anyName(String what) {
        Token t = peek();
        if (t.type() != Token.Type.IDENT && t.type() != Token.Type.KW)
            throw err(t, "expected " + what + " but found " + t.describe());
        p++;
        return t.text();
    }

    /**
     * A NEWLINE is consumed, but EOF is left in place so the loops in program(), block() and
     * commandDecl() still see it and stop.
     */
    private void endOfLine() {
        Token t = peek();
        if (t.type() == Token.Type.NEWLINE) { p++; return; }
        if (t.type() == Token.Type.EOF) return;
        throw err(t, "unexpected " + t.describe());
    }

    // ---- program / blocks / statements ----

    private List<Ast.Stmt> program() {
        List<Ast.Stmt> out = new ArrayList<>();
        while (true) {
            // Blank lines between top-level statements are skipped.
            if (peek().type() == Token.Type.NEWLINE) { p++; continue; }
            if (peek().type() == Token.Type.EOF) return out;
            // Indentation at top level means a line was indented without a ':' header above it.
            if (peek().type() == Token.Type.INDENT) throw err(peek(), "unexpected indentation");
            out.add(statement(true));
        }
    }

    /**
     * Expects ':' NEWLINE INDENT, then reads statements until DEDENT. EOF also ends the block, and
     * the DEDENT is consumed only if present, so a file that ends inside a block still parses.
     */
    private List<Ast.Stmt> block() {
        expectOp(":");
        if (peek().type() != Token.Type.NEWLINE) throw err(peek(), "expected a new line after ':'");
        p++;
        if (peek().type() != Token.Type.INDENT) throw err(peek(), "expected an indented block");
        p++;
        List<Ast.Stmt> out = new ArrayList<>();
        while (peek().type() != Token.Type.DEDENT && peek().type() != Token.Type.EOF)
            out.add(statement(false));
        if (peek().type() == Token.Type.DEDENT) p++;
        return out;
    }

    /**
     * top is true only for calls from program(), which lets topOnly reject imports and
     * declarations inside blocks. Keywords the switch does not handle, such as true or not, fall
     * through to the expression path below.
     */
    private Ast.Stmt statement(boolean top) {
        Token t = peek();
        int line = t.line();
        if (t.type() == Token.Type.KW) {
            switch (t.text()) {
                case "import" -> { topOnly(top, t); return importStmt(); }
                case "from" -> { topOnly(top, t); return fromStmt(); }
                case "persist" -> {
                    topOnly(top, t);
                    p++;
                    // Form is persist name = expr, all on one line.
                    String name = ident("a variable name");
                    expectOp("=");
                    Ast.Expr init = expr();
                    endOfLine();
                    return new Ast.Persist(name, init, line);
                }
                case "fn" -> { topOnly(top, t); return fnDecl(); }
                case "on" -> { topOnly(top, t); return onDecl(); }
                case "command" -> { topOnly(top, t); return commandDecl(); }
                case "every" -> {
                    topOnly(top, t);
                    p++;
                    Ast.Expr d = expr();
                    // The interval must parse directly as a duration literal such as 5 minutes, so
                    // a bare number or a variable is rejected.
                    if (!(d instanceof Ast.Dur dur))
                        throw err(t, "'every' needs a fixed duration such as: every 5 minutes:");
                    // 50 ms, one tick, is the minimum: 10 ms fails and 1 tick passes.
                    if (dur.millis() < 50) throw err(t, "'every' interval must be at least 1 tick");
                    return new Ast.EveryDecl(dur.millis(), block(), line);
                }
                case "if" -> { return ifStmt(); }
                case "while" -> {
                    p++;
                    Ast.Expr c = expr();
                    return new Ast.While(c, block(), line);
                }
                case "for" -> {
                    p++;
                    String v1 = ident("a loop variable");
                    // for k, v in m fills both names; with a single name v2 stays null.
                    String v2 = acceptOp(",") ? ident("a loop variable") : null;
                    expectKw("in");
                    Ast.Expr it = expr();
                    return new Ast.For(v1, v2, it, block(), line);
                }
                case "try" -> {
                    p++;
                    List<Ast.Stmt> body = block();
                    if (!isKw("catch"))
                        throw err(peek(), "expected 'catch' after 'try' block");
                    p++;
                    // The catch variable is optional: catch: leaves the name null, because ':' is
                    // not an identifier.
                    String name = peek().type() == Token.Type.IDENT ? next().text() : null;
                    return new Ast.Try(body, name, block(), line);
                }
                case "break" -> { p++; endOfLine(); return new Ast.Break(line); }
                case "continue" -> { p++; endOfLine(); return new Ast.Continue(line); }
                case "pass" -> { p++; endOfLine(); return new Ast.Pass(line); }
                case "cancel" -> {
                    p++;
                    // cancel and cancel event build the same node. event is matched as an
                    // identifier, not a keyword.
                    if (peek().is(Token.Type.IDENT, "event")) p++;
                    endOfLine();
                    return new Ast.Cancel(line);
                }
                case "return" -> {
                    p++;
                    // A return with nothing before the end of the line carries a null value.
                    Ast.Expr v = (peek().type() == Token.Type.NEWLINE || peek().type() == Token.Type.EOF)
                            ? null : expr();
                    endOfLine();
                    return new Ast.Return(v, line);
                }
                case "wait" -> {
                    p++;
                    Ast.Expr d = expr();
                    endOfLine();
                    return new Ast.Wait(d, line);
                }
                case "send" -> {
                    p++;
                    Ast.Expr msg = expr();
                    // 'to' separates the message from the target, as in send msg to player.
                    if (!acceptKw("to")) throw err(peek(), "expected 'to' (send <message> to <target>)");
                    Ast.Expr target = expr();
                    endOfLine();
                    return new Ast.Send(msg, target, line);
                }
                case "broadcast" -> {
                    p++;
                    Ast.Expr msg = expr();
                    endOfLine();
                    return new Ast.Broadcast(msg, line);
                }
                // These words are consumed by ifStmt and the try case right after their blocks, so
                // reaching one here means it has no block to attach to.
                case "elif", "else", "catch" ->
                        throw err(t, "'" + t.text() + "' without a matching block above it");
                default -> { }
            }
        }
        // Any other line is an expression. If an assignment operator follows, that expression
        // becomes the target and must be a name, a member or an index, so a.b[0] += 1 is accepted
        // and f() = 1 is not.
        Ast.Expr e = expr();
        Token op = peek();
        if (op.type() == Token.Type.OP && ASSIGN_OPS.contains(op.text())) {
            if (!(e instanceof Ast.Name) && !(e instanceof Ast.Member) && !(e instanceof Ast.Index))
                throw err(op, "cannot assign to this expression");
            p++;
            Ast.Expr value = expr();
            endOfLine();
            return new Ast.Assign(e, op.text(), value, line);
        }
        endOfLine();
        return new Ast.ExprStmt(e, line);
    }

    private void topOnly(boolean top, Token t) {
        if (!top) throw err(t, "'" + t.text() + "' is only allowed at the top level of a script (not indented)");
    }

    private Ast.Stmt importStmt() {
        int line = next().line();
        List<String> mods = new ArrayList<>(), aliases = new ArrayList<>();
        do {
            String m = anyName("a module name");
            mods.add(m);
            // Each module gets an alias that defaults to its own name, so mods and aliases stay
            // the same length. In import a, b as c the aliases are a and c.
            aliases.add(acceptKw("as") ? ident("an alias") : m);
        } while (acceptOp(","));
        endOfLine();
        return new Ast.Import(mods, aliases, line);
    }

    private Ast.Stmt fromStmt() {
        int line = next().line();
        String mod = anyName("a module name");
        expectKw("import");
        List<String> names = new ArrayList<>();
        // Imported names go through anyName, so keywords are accepted as names here.
        do { names.add(anyName("a name to import")); } while (acceptOp(","));
        endOfLine();
        return new Ast.FromImport(mod, names, line);
    }

    // ---- declarations ----

    private List<Ast.Param> params() {
        // Returns an empty list when there is no '(' at all, which lets a command go without
        // parentheses. Each parameter is name, then optional : type, then optional = default. A
        // trailing comma before ')' is allowed because the loop checks for ')' again.
        List<Ast.Param> out = new ArrayList<>();
        if (!acceptOp("(")) return out;
        while (!isOp(")")) {
            Token t = peek();
            String name = ident("a parameter name");
            String type = acceptOp(":") ? ident("a type") : null;
            Ast.Expr def = acceptOp("=") ? expr() : null;
            out.add(new Ast.Param(name, type, def, t.line()));
            if (!acceptOp(",")) break;
        }
        expectOp(")");
        return out;
    }

    private Ast.Stmt fnDecl() {
        int line = next().line();
        String name = ident("a function name");
        // Functions need parentheses even with no parameters, because params() alone would quietly
        // accept their absence.
        if (!isOp("(")) throw err(peek(), "expected '(' after function name");
        List<Ast.Param> ps = params();
        if (acceptOp("->")) ident("a return type"); // accepted but not enforced
        return new Ast.FnDecl(name, ps, block(), line);
    }

    private Ast.Stmt onDecl() {
        int line = next().line();
        StringBuilder name = new StringBuilder(anyName("an event name"));
        while (acceptOp(".")) name.append('.').append(anyName("an event name"));
        // A string directly after the event name is kept raw as an optional filter.
        String filter = peek().type() == Token.Type.STRING ? next().text() : null;
        return new Ast.OnDecl(name.toString(), filter, block(), line);
    }

    private Ast.Stmt commandDecl() {
        int line = next().line();
        acceptOp("/"); // optional leading slash
        // Names are lower-cased, so /Heal and heal declare the same command.
        String name = ident("a command name").toLowerCase();
        List<Ast.Param> ps = params();
        // The body is opened by hand instead of through block() because metadata lines have to be
        // read before any statements.
        expectOp(":");
        if (peek().type() != Token.Type.NEWLINE) throw err(peek(), "expected a new line after ':'");
        p++;
        if (peek().type() != Token.Type.INDENT) throw err(peek(), "expected an indented block");
        p++;
        // metadata lines: cooldown takes a duration, every other key takes one or more strings
        Map<String, List<String>> meta = new LinkedHashMap<>();
        while (true) {
            // Recognised only as cooldown NUMBER UNIT with a known unit; any other shape ends the
            // metadata and is parsed as a statement. For example, cooldown 2.5 seconds stores
            // round(2.5 × 1000) = 2500 as the string 2500.
            if (peek().is(Token.Type.IDENT, "cooldown")
                    && peek(1).type() == Token.Type.NUMBER
                    && peek(2).type() == Token.Type.IDENT
                    && UNITS.containsKey(peek(2).text())) {
                p++;
                Token n = next(), unit = next();
                endOfLine();
                long ms = Math.round(n.num() * UNITS.get(unit.text()));
                meta.put("cooldown", List.of(String.valueOf(ms)));
                continue;
            }
            // Other keys need a string right after them. A repeated key replaces its earlier
            // values, and the LinkedHashMap keeps the order in which keys first appeared.
            if (peek().type() == Token.Type.IDENT && COMMAND_META.contains(peek().text())
                    && peek(1).type() == Token.Type.STRING) {
                String key = next().text();
                List<String> vals = new ArrayList<>();
                do {
                    Token s = peek();
                    if (s.type() != Token.Type.STRING) throw err(s, "expected text");
                    p++;
                    // Metadata strings only have their escapes decoded; {} is not interpolated
                    // here.
                    vals.add(unescape(s.text()));
                } while (acceptOp(","));
                endOfLine();
                meta.put(key, vals);
                continue;
            }
            // The first non-metadata line ends the header. Metadata written after any statement is
            // parsed as an ordinary statement.
            break;
        }
        List<Ast.Stmt> body = new ArrayList<>();
        // Same loop as block(): statements run until DEDENT or EOF, and the DEDENT is consumed
        // only if present.
        while (peek().type() != Token.Type.DEDENT && peek().type() != Token.Type.EOF)
            body.add(statement(false));
        if (peek().type() == Token.Type.DEDENT) p++;
        return new Ast.CommandDecl(name, ps, meta, body, line);
    }

    private Ast.Stmt ifStmt() {
        int line = next().line(); // 'if'
        // Parallel lists: tests.get(i) guards blocks.get(i). otherwise stays null when there is no
        // else.
        List<Ast.Expr> tests = new ArrayList<>();
        List<List<Ast.Stmt>> blocks = new ArrayList<>();
        tests.add(expr());
        blocks.add(block());
        List<Ast.Stmt> otherwise = null;
        while (true) {
            if (acceptKw("elif")) {
                tests.add(expr());
                blocks.add(block());
            } else if (isKw("else")) {
                p++;
                if (isKw("if")) { // "else if" written in that order is accepted too
                    p++;
                    tests.add(expr());
                    blocks.add(block());
                } else {
                    otherwise = block();
                    break;
                }
            } else break;
        }
        return new Ast.If(tests, blocks, otherwise, line);
    }

    // ---- expressions (lowest precedence first) ----

    private Ast.Expr expr() {
        // The conditional form binds loosest. The else branch recurses into expr, so chains nest
        // to the right. The test uses or(), so it cannot itself be an unparenthesised conditional.
        Ast.Expr a = or();
        if (isKw("if")) { // conditional form:  expr if cond else expr
            int line = next().line();
            Ast.Expr test = or();
            expectKw("else");
            Ast.Expr b = expr();
            return new Ast.Cond(test, a, b, line);
        }
        return a;
    }

    private Ast.Expr or() {
        Ast.Expr a = and();
        // Left-associative: a or b or c builds or(or(a, b), c).
        while (isKw("or")) { int line = next().line(); a = new Ast.Binary("or", a, and(), line); }
        return a;
    }

    private Ast.Expr and() {
        Ast.Expr a = not();
        while (isKw("and")) { int line = next().line(); a = new Ast.Binary("and", a, not(), line); }
        return a;
    }

    private Ast.Expr not() {
        // Recursing into not() allows not not x. Because not sits above comparison, not a == b
        // parses as not (a == b).
        if (isKw("not")) { int line = next().line(); return new Ast.Unary("not", not(), line); }
        return comparison();
    }

    /**
     * Comparisons fold left-associatively, so 1 < x < 3 becomes (1 < x) < 3.
     */
    private Ast.Expr comparison() {
        Ast.Expr a = additive();
        while (true) {
            Token t = peek();
            if (t.type() == Token.Type.OP && (t.text().equals("==") || t.text().equals("!=")
                    || t.text().equals("<") || t.text().equals("<=")
                    || t.text().equals(">") || t.text().equals(">="))) {
                p++;
                a = new Ast.Binary(t.text(), a, additive(), t.line());
            } else if (t.is(Token.Type.KW, "in")) {
                p++;
                a = new Ast.Binary("in", a, additive(), t.line());
            } else if (t.is(Token.Type.KW, "not") && peek(1).is(Token.Type.KW, "in")) {
                p += 2;
                a = new Ast.Binary("not in", a, additive(), t.line());
            } else return a;
        }
    }

    private Ast.Expr additive() {
        Ast.Expr a = multiplicative();
        // Left-associative, so 10 - 3 - 2 is (10 - 3) - 2 = 5.
        while (isOp("+") || isOp("-")) {
            Token t = next();
            a = new Ast.Binary(t.text(), a, multiplicative(), t.line());
        }
        return a;
    }

    private Ast.Expr multiplicative() {
        Ast.Expr a = unary();
        // Same left folding for *, / and %, so 8 / 4 / 2 is (8 / 4) / 2 = 1.
        while (isOp("*") || isOp("/") || isOp("%")) {
            Token t = next();
            a = new Ast.Binary(t.text(), a, unary(), t.line());
        }
        return a;
    }

    private Ast.Expr unary() {
        // Unary minus binds tighter than * but looser than postfix, so -a.b is -(a.b) and -2 * 3
        // is (-2) * 3.
        if (isOp("-")) { int line = next().line(); return new Ast.Unary("-", unary(), line); }
        return postfix();
    }

    private Ast.Expr postfix() {
        // Calls, member access and indexing repeat left to right in any mix: f(x).y[0] becomes
        // Index(Member(Call(f, [x]), y), 0). Argument lists allow a trailing comma.
        Ast.Expr e = primary();
        while (true) {
            Token t = peek();
            if (t.is(Token.Type.OP, "(")) {
                p++;
                List<Ast.Expr> args = new ArrayList<>();
                while (!isOp(")")) {
                    args.add(expr());
                    if (!acceptOp(",")) break;
                }
                expectOp(")");
                e = new Ast.Call(e, args, t.line());
            } else if (t.is(Token.Type.OP, ".")) {
                p++;
                e = new Ast.Member(e, anyName("a property name"), t.line());
            } else if (t.is(Token.Type.OP, "[")) {
                p++;
                Ast.Expr idx = expr();
                expectOp("]");
                e = new Ast.Index(e, idx, t.line());
            } else return e;
        }
    }

    private Ast.Expr primary() {
        // The token is consumed before its kind is examined, so the final error reports that
        // token.
        Token t = next();
        int line = t.line();
        switch (t.type()) {
            case NUMBER -> {
                Token u = peek();
                // A number followed on the same line by a unit word becomes a duration in
                // milliseconds: 3 ticks gives round(3 × 50) = 150, and 1.5 seconds gives 1500.
                if (u.type() == Token.Type.IDENT && u.line() == line && UNITS.containsKey(u.text())) {
                    p++;
                    long ms = Math.round(t.num() * UNITS.get(u.text()));
                    return new Ast.Dur(ms, line);
                }
                return new Ast.Num(t.num(), line);
            }
            case STRING -> { return string(t); }
            case IDENT -> { return new Ast.Name(t.text(), line); }
            case KW -> {
                return switch (t.text()) {
                    case "true" -> new Ast.Bool(true, line);
                    case "false" -> new Ast.Bool(false, line);
                    case "none" -> new Ast.None(line);
                    // Keywords other than true, false and none cannot start an expression.
                    default -> throw err(t, "unexpected '" + t.text() + "' ('" + t.text()
                            + "' is a reserved word)");
                };
            }
            case OP -> {
                switch (t.text()) {
                    case "(" -> {
                        // Parentheses only group; no separate node is produced.
                        Ast.Expr e = expr();
                        expectOp(")");
                        return e;
                    }
                    case "[" -> {
                        List<Ast.Expr> items = new ArrayList<>();
                        // Items are separated by commas, and a trailing comma before ']' is
                        // allowed.
                        while (!isOp("]")) {
                            items.add(expr());
                            if (!acceptOp(",")) break;
                        }
                        expectOp("]");
                        return new Ast.ListLit(items, line);
                    }
                    case "{" -> {
                        List<Ast.Expr> keys = new ArrayList<>(), vals = new ArrayList<>();
                        while (!isOp("}")) {
                            Token k = peek();
                            // A bare identifier followed by ':' becomes a string key, so {x: 1} is
                            // keyed on the text x, not on the variable x. Any other key is a full
                            // expression, such as {x + 1: 2}.
                            if (k.type() == Token.Type.IDENT && peek(1).is(Token.Type.OP, ":")) {
                                p++;
                                keys.add(new Ast.Str(k.text(), k.line()));
                            } else keys.add(expr());
                            expectOp(":");
                            vals.add(expr());
                            if (!acceptOp(",")) break;
                        }
                        expectOp("}");
                        return new Ast.MapLit(keys, vals, line);
                    }
                }
            }
            default -> { }
        }
        // Operators other than (, [ and {, and token kinds with no case above, reach this error.
        throw err(t, "unexpected " + t.describe());
    }

    /**
     * \n and \t become newline and tab, and any other escaped character stands for itself, so \\
     * gives one backslash. A lone trailing backslash is kept as is.
     */
    private static String unescape(String raw) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\' && i + 1 < raw.length()) {
                char e = raw.charAt(++i);
                sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
            } else sb.append(c);
        }
        return sb.toString();
    }

    /** Splits a string token into literal chunks and {expr} interpolations. */
    private Ast.Expr string(Token t) {
        // Escapes are decoded as in unescape. An unescaped { starts an interpolation whose end is
        // found by counting nested braces.
        String raw = t.text();
        int line = t.line();
        List<Ast.Expr> parts = new ArrayList<>();
        StringBuilder buf = new StringBuilder();
        int i = 0;
        while (i < raw.length()) {
            char c = raw.charAt(i);
            if (c == '\\' && i + 1 < raw.length()) {
                char e = raw.charAt(i + 1);
                buf.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
                i += 2;
                continue;
            }
            if (c == '{') {
                // scan to the matching close brace, skipping over quoted strings inside
                int depth = 1, j = i + 1;
                while (j < raw.length() && depth > 0) {
                    char d = raw.charAt(j);
                    // A backslash skips the next character, so escaped braces do not change the
                    // depth.
                    if (d == '\\') { j += 2; continue; }
                    if (d == '{') depth++;
                    else if (d == '}') depth--;
                    else if (d == '"' || d == '\'') { // skip string literal wholesale
                        // Braces inside a quoted string within the interpolation are ignored while
                        // the scan looks for the string's closing quote.
                        j++;
                        while (j < raw.length() && raw.charAt(j) != d) {
                            if (raw.charAt(j) == '\\') j++;
                            j++;
                        }
                    }
                    // j advances only while a brace is still open, so the loop exits with j on the
                    // matching '}' and inner is exactly the text between the braces.
                    if (depth > 0) j++;
                }
                if (depth != 0) throw err(t, "unclosed '{' in text (write \\{ for a literal brace)");
                String inner = raw.substring(i + 1, j);
                if (inner.isBlank())
                    throw err(t, "empty {} in text (write \\{\\} for literal braces)");
                // Pending literal text is flushed before the expression so that parts keep source
                // order.
                if (buf.length() > 0) {
                    parts.add(new Ast.Str(buf.toString(), line));
                    buf.setLength(0);
                }
                // Each interpolation gets its own Parser over freshly lexed tokens, and Lexer.lex
                // is given the string's line.
                Parser sub = new Parser(Lexer.lex(inner, line));
                Ast.Expr e;
                try {
                    e = sub.expr();
                    // The inner text must be exactly one expression, so {a b} fails at b.
                    if (sub.peek().type() != Token.Type.NEWLINE && sub.peek().type() != Token.Type.EOF)
                        throw err(t, "unexpected " + sub.peek().describe() + " inside {" + inner + "}");
                } catch (FlintSyntaxError ex) {
                    // Nested errors are rethrown at the string token's line and column, with the
                    // inner text appended.
                    throw new FlintSyntaxError(ex.getMessage() + " (inside {" + inner + "})", line, t.col());
                }
                parts.add(e);
                // Scanning resumes after the closing brace.
                i = j + 1;
                continue;
            }
            buf.append(c);
            i++;
        }
        // Text without interpolation yields a plain Str. "hi {name}!" yields Interp[Str "hi ",
        // Name name, Str "!"].
        if (parts.isEmpty()) return new Ast.Str(buf.toString(), line);
        if (buf.length() > 0) parts.add(new Ast.Str(buf.toString(), line));
        return new Ast.Interp(parts, line);
    }
}

package dev.flint.net;

/**
 * Cross-server messaging.
 */
public interface Network {

    String CHANNEL = "flint:main";
    /** Largest payload size for one packet. */
    int MAX_BYTES = 30_000;

    /** Target name for the proxy. */
    String PROXY = "proxy";
    /** Target name for every server. */
    String ALL = "all";
    /** Channel a server announces itself on. */
    String HELLO = "flint:hello";
    /** Channel asking a player to move to another server. */
    String CONNECT = "flint:connect";

    /** One envelope. */
    record Packet(String target, String source, String channel, String json) {}

    /** This server's id. */
    String serverName();

    /** Servers currently known on the network. */
    java.util.List<String> servers();

    // ─────────────── transport ───────────────

    /** Sends a module message across the network to {@code target} ({@link #PROXY}, {@link #ALL}, or a server id). */
    void send(String target, String channel, String json);

    /** Asks a player to move to {@code server}. */
    void connect(Object player, String server);

    // ─────────────── shared wire format ───────────────

    /** One envelope to bytes (length-prefixed UTF-8). */
    static byte[] encode(Packet p) {
        try {
            var bytes = new java.io.ByteArrayOutputStream();
            var out = new java.io.DataOutputStream(bytes);
            // The four fields are written in a fixed order that decode reads back. Each is a
            // 4-byte big-endian length followed by its UTF-8 bytes, so "all" takes 4 + 3 = 7
            // bytes.
            for (String s : new String[] { p.target(), p.source(), p.channel(), p.json() }) {
                var b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                out.writeInt(b.length);
                out.write(b);
            }
            return bytes.toByteArray();
        } catch (java.io.IOException e) {
            // Writes to a ByteArrayOutputStream do not fail with I/O errors, so the checked
            // exception is only wrapped.
            throw new IllegalStateException(e);
        }
    }
    /** Returns null instead of throwing on malformed input. */
    static Packet decode(byte[] data) {
        try {
            var in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
            var s = new String[4];
            for (int i = 0; i < 4; i++) {
                var n = in.readInt();
                // No field can be longer than the whole packet. This stops a corrupt length from
                // allocating a huge array.
                if (n < 0 || n > data.length) return null;
                var b = new byte[n];
                // If fewer than n bytes remain, readFully throws EOFException, which decode turns
                // into null.
                in.readFully(b);
                s[i] = new String(b, java.nio.charset.StandardCharsets.UTF_8);
            }
            // Any bytes after the fourth field are ignored.
            return new Packet(s[0], s[1], s[2], s[3]);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}

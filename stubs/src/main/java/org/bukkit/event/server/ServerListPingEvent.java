// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.server;

/** Never fired by the stand-in server; only its type and getters, which Flint's event table reads. */
public abstract class ServerListPingEvent extends org.bukkit.event.Event {
    public abstract java.net.InetAddress getAddress();
    public abstract int getNumPlayers();
    public abstract int getMaxPlayers();
}

// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.event.server;

/** Fired by the stand-in server; a plain holder of what the event is about. */
public class ServerListPingEvent extends org.bukkit.event.Event {
    private final java.net.InetAddress address;
    private final int numPlayers;
    private final int maxPlayers;

    public ServerListPingEvent(java.net.InetAddress address, int numPlayers, int maxPlayers) {
        this.address = address;
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
    }

    public java.net.InetAddress getAddress() { return address; }
    public int getNumPlayers() { return numPlayers; }
    public int getMaxPlayers() { return maxPlayers; }
}

/* Stand-in of the Bukkit API, for building and testing this library only; a server provides the real one. */
package org.bukkit;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static UnsafeValues getUnsafe() {
        return server.getUnsafe();
    }
}

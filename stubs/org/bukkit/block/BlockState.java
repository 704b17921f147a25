/* Stand-in of the Bukkit API, for building and testing this library only; a server provides the real one. */
package org.bukkit.block;

public interface BlockState {
}

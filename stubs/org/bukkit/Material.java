/* Stand-in of the Bukkit API, for building and testing this library only; a server provides the real one. */
package org.bukkit;

public enum Material {
    AIR(0),
    STONE(0);

    private final short maxDurability;

    Material(int maxDurability) {
        this.maxDurability = (short) maxDurability;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

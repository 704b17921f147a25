/* Stand-in of the Bukkit API, for building and testing this library only; a server provides the real one. */
package org.bukkit.entity;

public enum EntityType {
    ;

    public String getName() {
        return name().toLowerCase();
    }

    public static EntityType fromName(String name) {
        for (EntityType type : values()) {
            if (type.getName().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}

package com.welvinia.autoblock.core.util.entity;

import org.bukkit.entity.EntityType;

public class EntityUtil {

    /**
     * @param type
     *            the entity type
     * @return the id name the server saves the entity type under
     */
    public static String getFriendlyName(EntityType type) {
        return type.getName();
    }
}

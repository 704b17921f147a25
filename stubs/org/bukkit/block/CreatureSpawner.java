/* Stand-in of the Bukkit API, for building and testing this library only; a server provides the real one. */
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public interface CreatureSpawner extends BlockState {
    EntityType getSpawnedType();

    void setSpawnedType(EntityType type);
}

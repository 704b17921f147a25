/* Stand-in of the Bukkit API, for building and testing this library only; a server provides the real one. */
package org.bukkit.material;

import org.bukkit.entity.EntityType;

public class SpawnEgg extends MaterialData {
    private EntityType spawnedType;

    public EntityType getSpawnedType() {
        return spawnedType;
    }

    public void setSpawnedType(EntityType type) {
        this.spawnedType = type;
    }
}

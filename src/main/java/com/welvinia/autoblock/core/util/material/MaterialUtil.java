package com.welvinia.autoblock.core.util.material;

import org.bukkit.Material;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.SpawnEgg;

/**
 * Looks up materials by the names the running server version uses.
 */
public class MaterialUtil {

    /**
     * The sixteen dye colours in the order of their data values.
     */
    public enum Colors {
        WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY,
        LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

        /**
         * @param data
         *            the data value, 0 to 15
         * @return the colour of that data value
         */
        public static Colors getColor(short data) {
            return values()[data];
        }
    }

    /**
     * @param name
     *            the material name
     * @return the material or {@code null} when the server has none of that name
     */
    public static Material getMaterial(String name) {
        return Material.getMaterial(name);
    }

    /**
     * @param name
     *            the material name to try first
     * @param fallback
     *            the material name used when the server has none of the first
     * @return the first material that exists, else the material of the fallback name
     */
    public static Material getMaterial(String name, String fallback) {
        Material material = getMaterial(name);
        return material != null ? material : getMaterial(fallback);
    }

    /**
     * A spawn egg's item holds spawn egg data.
     */
    public static boolean isSpawnerEgg(Material material) {
        return new ItemStack(material).getData() instanceof SpawnEgg;
    }

    /**
     * A spawner's item meta holds a creature spawner block state.
     */
    public static boolean isSpawner(Material material) {
        try {
            ItemMeta meta = new ItemStack(material).getItemMeta();
            return meta instanceof BlockStateMeta
                    && ((BlockStateMeta) meta).getBlockState() instanceof CreatureSpawner;
        } catch (Throwable t) {
            // servers without block state meta
            return false;
        }
    }

    /**
     * @return true when the material's name contains the text
     */
    public static boolean contains(Material material, String text) {
        return material.name().contains(text);
    }
}

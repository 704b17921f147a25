/*
 * Checks name lookup with its fallback, the order of the dye colours and the case-sensitive name
 * match in MaterialUtil.
 */
package com.welvinia.autoblock.core.util.material;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvinia.autoblock.core.util.material.MaterialUtil.Colors;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class MaterialUtilTest {

    @Test
    void takesFirstExistingNameElseFallback() {
        assertNull(MaterialUtil.getMaterial("NO_SUCH_MATERIAL"));
        assertEquals(Material.STONE, MaterialUtil.getMaterial("STONE", "AIR"));
        assertEquals(Material.AIR, MaterialUtil.getMaterial("NO_SUCH_MATERIAL", "AIR"));
        // When neither name exists, the null from the fallback lookup is passed through.
        assertNull(MaterialUtil.getMaterial("NO_SUCH_MATERIAL", "NOR_THIS"));
    }

    @Test
    void colourFollowsDataValue() {
        assertEquals(Colors.WHITE, Colors.getColor((short) 0));
        // Data value 8 is the ninth constant, LIGHT_GRAY, which follows GRAY at 7.
        assertEquals(Colors.LIGHT_GRAY, Colors.getColor((short) 8));
        assertEquals(Colors.BLACK, Colors.getColor((short) 15));
    }

    @Test
    void containsLooksInName() {
        assertTrue(MaterialUtil.contains(Material.STONE, "TON"));
        // contains searches the upper-case enum name, so lowercase text does not match.
        assertFalse(MaterialUtil.contains(Material.STONE, "ton"));
    }
}

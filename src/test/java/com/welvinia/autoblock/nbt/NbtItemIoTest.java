/*
 * Checks that writeItemStack passes the tag's SNBT text to the server's modifyItemStack and
 * returns the item the server gives back.
 */
package com.welvinia.autoblock.nbt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.welvinia.autoblock.core.util.nbt.tag.NbtTagCompound;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class NbtItemIoTest {

    @Test
    void writesTagThroughServerAsText() {
        String[] given = new String[1];
        ItemStack modified = new ItemStack(Material.STONE, 1);
        // The server's unsafe values record the text they receive and return modified, so
        // assertSame shows the result comes from the server, not the input stack.
        Bukkit.setServer(() -> (stack, text) -> {
            given[0] = text;
            return modified;
        });
        NbtTagCompound inner = new NbtTagCompound();
        inner.setString("say", "x");
        NbtTagCompound tag = new NbtTagCompound();
        tag.setCompound("inner", inner);

        assertSame(modified, NbtItemIo.writeItemStack(new ItemStack(Material.STONE, 1), tag));
        assertEquals("{inner:{say:\"x\"}}", given[0]);
    }
}

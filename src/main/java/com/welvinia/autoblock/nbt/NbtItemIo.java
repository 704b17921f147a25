package com.welvinia.autoblock.nbt;

import com.welvinia.autoblock.core.util.nbt.tag.NbtTagCompound;
import com.welvinia.autoblock.item.ItemUtil;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/**
 * Reads and writes the tag of an item through its NBT text form.
 */
public class NbtItemIo {

    /** The key of the item's tag in a saved item stack. */
    private static final String TAG_KEY = "tag";

    /**
     * @param stack
     *            the item
     * @return the item's tag, empty when it has none
     */
    public static NbtTagCompound readItemStack(ItemStack stack) {
        return NbtTagCompound.parse(ItemUtil.getNBTString(stack)).getCompound(TAG_KEY);
    }

    /**
     * @param stack
     *            the item
     * @param tag
     *            the tag the item gets
     * @return the item carrying the tag
     */
    public static ItemStack writeItemStack(ItemStack stack, NbtTagCompound tag) {
        return Bukkit.getUnsafe().modifyItemStack(stack, tag.toString());
    }
}

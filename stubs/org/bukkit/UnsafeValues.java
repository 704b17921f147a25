/* Stand-in of the Bukkit API, for building and testing this library only; a server provides the real one. */
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public interface UnsafeValues {
    ItemStack modifyItemStack(ItemStack stack, String arguments);
}

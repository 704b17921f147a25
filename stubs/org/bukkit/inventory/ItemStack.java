/* Stand-in of the Bukkit API, for building and testing this library only; a server provides the real one. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.MaterialData;

public class ItemStack {
    private Material type;
    private short durability;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this(type, amount, (short) 0);
    }

    /**
     * The amount is dropped here; Bukkit's ItemStack keeps it.
     */
    public ItemStack(Material type, int amount, short damage) {
        this.type = type;
        this.durability = damage;
    }

    public ItemStack(Material type, int amount, short damage, Byte data) {
        this(type, amount, damage);
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public short getDurability() {
        return durability;
    }

    public void setDurability(short durability) {
        this.durability = durability;
    }

    /**
     * Null until setItemMeta, unlike Bukkit, which builds a new meta from the item factory when
     * none is set.
     */
    public ItemMeta getItemMeta() {
        return meta;
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta;
        return true;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** The stand-in holds no enchantments. */
    public boolean containsEnchantment(Enchantment enchantment) {
        return false;
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return 0;
    }

    /** The stand-in keeps no material data. */
    public MaterialData getData() {
        return null;
    }
}

/* Stand-in of the Bukkit API, for building and testing this library only; a server provides the real one. */
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta {
    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    boolean isUnbreakable();
}

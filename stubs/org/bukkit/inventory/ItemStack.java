// Stand-in for Bukkit's ItemStack: an item of some material, with the name an anvil gave it.
package org.bukkit.inventory;

import org.bukkit.Material;

/** One stack of items. */
public class ItemStack {

    private final Material type;
    private final String displayName;

    public ItemStack(Material type) {
        this(type, null);
    }

    /** An item renamed at an anvil to displayName. */
    public ItemStack(Material type, String displayName) {
        this.type = type;
        this.displayName = displayName;
    }

    public Material getType() {
        return type;
    }

    @Override
    public String toString() {
        return displayName == null ? type.name() : type.name() + " \"" + displayName + "\"";
    }
}

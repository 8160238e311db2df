// Stand-in for Bukkit's Inventory: a container screen with slots and the players viewing it.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** Slots, a type, a title and the players who have it open. */
public class Inventory {

    private final InventoryType type;
    private final String title;
    protected final ItemStack[] contents;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryType type, int size, String title) {
        this.type = type;
        this.title = title;
        this.contents = new ItemStack[size];
    }

    public InventoryType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return contents.length;
    }

    public ItemStack getItem(int slot) {
        return contents[slot];
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item;
    }

    /** The players who have this inventory open; the server keeps it up to date. */
    public List<HumanEntity> getViewers() {
        return viewers;
    }

    /** Empties every slot. */
    public void clear() {
        java.util.Arrays.fill(contents, null);
    }
}

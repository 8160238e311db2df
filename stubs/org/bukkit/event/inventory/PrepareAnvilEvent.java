// Stand-in for Bukkit's PrepareAnvilEvent: the anvil works out its result slot.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** The result a handler leaves here is what the anvil offers; null offers nothing. */
public class PrepareAnvilEvent extends Event {

    private final Inventory inventory;
    private ItemStack result;

    public PrepareAnvilEvent(Inventory inventory, ItemStack result) {
        this.inventory = inventory;
        this.result = result;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }
}

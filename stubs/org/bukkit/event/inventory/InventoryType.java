// Stand-in for Bukkit's InventoryType: the kinds of inventory screens the plug-in and host use.
package org.bukkit.event.inventory;

/** Inventory kinds. */
public enum InventoryType {
    CHEST,
    PLAYER,
    ANVIL
}

// Stand-in for Bukkit's PlayerInventory: a player's own slots, armour and hands.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

/** 36 main slots (slot 0 is the held one), four armour slots and the off hand. */
public class PlayerInventory extends Inventory {

    private ItemStack[] armor = new ItemStack[4];
    private ItemStack offHand;

    public PlayerInventory(String owner) {
        super(InventoryType.PLAYER, 36, owner);
    }

    /** The held item, or air when the hand is empty (never null, as on a server). */
    public ItemStack getItemInMainHand() {
        return orAir(contents[0]);
    }

    public void setItemInMainHand(ItemStack item) {
        contents[0] = item;
    }

    public ItemStack getItemInOffHand() {
        return orAir(offHand);
    }

    public void setItemInOffHand(ItemStack item) {
        offHand = item;
    }

    public ItemStack[] getArmorContents() {
        return armor.clone();
    }

    public void setArmorContents(ItemStack[] items) {
        armor = items.clone();
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }
}

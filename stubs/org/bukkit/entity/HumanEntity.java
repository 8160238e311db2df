// Stand-in for Bukkit's HumanEntity: an entity with an inventory that can open inventory screens.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

/** Its own inventory, and the inventory screen it has open. */
public class HumanEntity extends Entity {

    private final PlayerInventory inventory;
    private Inventory openInventory;

    public HumanEntity(Server server, UUID uniqueId, Location location, String name) {
        super(server, uniqueId, location);
        this.inventory = new PlayerInventory(name);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** The open screen, or null when none is open. */
    public Inventory getOpenInventory() {
        return openInventory;
    }

    /**
     * Fires InventoryOpenEvent; unless it is cancelled, closes what was open and opens this one.
     *
     * @return the opened inventory, or null when the opening was cancelled
     */
    public Inventory openInventory(Inventory inventory) {
        InventoryOpenEvent event = new InventoryOpenEvent(this, inventory);
        getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        closeInventory();
        openInventory = inventory;
        inventory.getViewers().add(this);
        return inventory;
    }

    public void closeInventory() {
        if (openInventory != null) {
            openInventory.getViewers().remove(this);
            openInventory = null;
        }
    }
}

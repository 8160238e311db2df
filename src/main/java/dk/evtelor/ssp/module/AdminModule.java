package dk.evtelor.ssp.module;

import dk.evtelor.ssp.SSP;
import dk.evtelor.ssp.util.Msg;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

/**
 * Direct admin actions: kick, freeze, vanish, inspect, and the small player
 * mutations (heal, feed, gamemode, teleport).
 *
 * Freeze is enforced with events. Vanish hides the operator from every other
 * online player.
 */
public final class AdminModule implements Listener {

    private final SSP plugin;

    /** Players who can neither move nor act. */
    private final Set<UUID> frozen = new HashSet<>();
    /** Where each frozen player was caught, for hard position locking. */
    private final Map<UUID, Location> frozenAt = new HashMap<>();
    /** Operators currently vanished from the player list. */
    private final Set<UUID> vanished = new HashSet<>();

    public AdminModule(SSP plugin) {
        this.plugin = plugin;
    }

    // --- kick ----------------------------------------------------------------

    public void kick(Player target, String reason) {
        // A null or blank reason falls back to the default text. The log line below still records
        // the raw reason, so it can show null or an empty string.
        String message = Msg.color(reason == null || reason.isBlank()
                ? "&7Kicked by an operator." : reason);
        plugin.getLogger().info("Kicked " + target.getName() + ": " + reason);
        target.kickPlayer(message);
    }

    // --- freeze --------------------------------------------------------------

    /** @return true if the player is now frozen. */
    public boolean toggleFreeze(Player target) {
        UUID id = target.getUniqueId();
        // Set.remove returns true only when the player was frozen, so this one call both tests and
        // unfreezes. frozen and frozenAt are always changed together here.
        if (frozen.remove(id)) {
            frozenAt.remove(id);
            return false;
        }
        frozen.add(id);
        // The anchor is where the player stood at the moment of freezing. Every later move is
        // measured against this point.
        frozenAt.put(id, target.getLocation());
        return true;
    }

    public boolean isFrozen(UUID id) {
        return frozen.contains(id);
    }

    /**
     * HIGH runs after lower-priority listeners. ignoreCancelled skips moves another listener has
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFreezeMove(PlayerMoveEvent event) {
        // This looks up the anchor, not the frozen set, so a player without an anchor moves freely
        // here.
        Location anchor = frozenAt.get(event.getPlayer().getUniqueId());
        if (anchor == null || event.getTo() == null) {
            return;
        }
        Location to = event.getTo();
        // A move into another world, or one with no world, is let through and not pulled back.
        if (to.getWorld() == null || !to.getWorld().equals(anchor.getWorld())) {
            return;
        }
        // Coordinates are compared exactly, so any change of position, however small, is snapped
        // back. A pure head turn keeps x, y and z unchanged.
        if (to.getX() == anchor.getX() && to.getY() == anchor.getY() && to.getZ() == anchor.getZ()) {
            return; // looking around is allowed
        }
        // The anchor is cloned so the stored location is never altered. Copying yaw and pitch lets
        // the head turn while the body stays put.
        Location corrected = anchor.clone();
        corrected.setYaw(to.getYaw());
        corrected.setPitch(to.getPitch());
        event.setTo(corrected);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFreezeInteract(PlayerInteractEvent event) {
        if (isFrozen(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFreezeAttack(EntityDamageByEntityEvent event) {
        // Only damage whose damager is the frozen player counts. A projectile is reported as the
        // damager itself, so it does not match here.
        if (event.getDamager() instanceof Player attacker && isFrozen(attacker.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFreezeInventoryOpen(InventoryOpenEvent event) {
        if (isFrozen(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFreezeDrop(PlayerDropItemEvent event) {
        if (isFrozen(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFreezeSwapHands(PlayerSwapHandItemsEvent event) {
        if (isFrozen(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    // --- vanish --------------------------------------------------------------

    /** @return true if the operator is now vanished. */
    public boolean toggleVanish(Player operator) {
        UUID id = operator.getUniqueId();
        if (vanished.remove(id)) {
            // The operator is skipped because a player is never hidden from themselves.
            for (Player other : plugin.getServer().getOnlinePlayers()) {
                if (!other.equals(operator)) {
                    other.showPlayer(plugin, operator);
                }
            }
            return false;
        }
        vanished.add(id);
        // Only players online now are covered. Players who join later are handled by onVanishJoin.
        for (Player other : plugin.getServer().getOnlinePlayers()) {
            if (!other.equals(operator)) {
                other.hidePlayer(plugin, operator);
            }
        }
        return true;
    }

    public boolean isVanished(UUID id) {
        return vanished.contains(id);
    }

    /**
     * Players who join while somebody is vanished must not see them, so the
     * vanished operators are hidden from each new arrival.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onVanishJoin(PlayerJoinEvent event) {
        // Runs at MONITOR, after every other join listener.
        Player joiner = event.getPlayer();
        for (UUID id : vanished) {
            Player ghost = plugin.getServer().getPlayer(id);
            // A vanished operator who rejoins is skipped so they are not hidden from themselves.
            if (ghost != null && !ghost.equals(joiner)) {
                joiner.hidePlayer(plugin, ghost);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onVanishQuit(PlayerQuitEvent event) {
        // A vanished operator who quits is shown again and leaves the set, so nobody keeps them
        // hidden after they rejoin.
        if (isVanished(event.getPlayer().getUniqueId())) {
            toggleVanish(event.getPlayer());
        }
    }

    // --- inspection -----------------------------------------------------------

    /**
     * Opens the target's own inventory to the operator. Because it is the
     * target's live inventory, every change the operator makes lands on the
     * player.
     */
    public void inspectInventory(Player viewer, Player target) {
        viewer.openInventory(target.getInventory());
    }

    // --- player mutations -----------------------------------------------------

    public void heal(Player target) {
        target.setHealth(target.getMaxHealth());
        target.setFireTicks(0);
        // The effects are copied before the loop so that removals do not alter the collection
        // being walked.
        for (PotionEffect effect : List.copyOf(target.getActivePotionEffects())) {
            target.removePotionEffect(effect.getType());
        }
    }

    public void feed(Player target) {
        // A food level of 20 is a full hunger bar. Saturation is set to the same value.
        target.setFoodLevel(20);
        target.setSaturation(20f);
    }

    /**
     * @return the resulting gamemode, or null if {@code token} was not a
     *         valid gamemode.
     */
    public GameMode setGameMode(Player target, String token) {
        GameMode mode;
        try {
            // The token is trimmed and upper-cased with Locale.ROOT so " creative " matches
            // CREATIVE whatever the server locale. Only full enum names match, and anything else
            // returns null.
            mode = GameMode.valueOf(token.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
        target.setGameMode(mode);
        return mode;
    }

    public void teleport(Player subject, Location destination) {
        subject.teleport(destination);
    }

    // --- server-wide -----------------------------------------------------------

    /** Broadcasts a formatted message to every online player. */
    public void broadcast(String message) {
        plugin.getServer().broadcastMessage(Msg.color(message));
    }

    /**
     * Empties a player's inventory (main, armor, offhand). Leaves ender chest
     * and effects alone.
     */
    public void clearInventory(Player target, CommandSender operator) {
        PlayerInventory inv = target.getInventory();
        inv.clear();
        // A new array of the same length holds only nulls, which empties every armor slot.
        inv.setArmorContents(new ItemStack[inv.getArmorContents().length]);
        inv.setItemInOffHand(null);
        // A null operator is logged as Console.
        plugin.getLogger().warning((operator == null ? "Console" : operator.getName())
                + " cleared the inventory of " + target.getName() + ".");
    }

    /** Unvanishes everyone and drops all in-memory operator state (disable). */
    public void shutdown() {
        // The loop walks a copy because toggleVanish removes each id from vanished as it goes.
        for (UUID id : new HashSet<>(vanished)) {
            Player player = plugin.getServer().getPlayer(id);
            if (player != null) {
                // Every id in the copy is still vanished when reached, so toggleVanish always
                // unvanishes here.
                toggleVanish(player);
            }
        }
        // This drops ids of offline players, which the loop above skipped.
        vanished.clear();
        frozen.clear();
        frozenAt.clear();
    }
}

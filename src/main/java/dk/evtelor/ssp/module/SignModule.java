package dk.evtelor.ssp.module;

import dk.evtelor.ssp.SSP;
import dk.evtelor.ssp.util.Msg;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;

/**
 * Sign lockdown: blocks sign editing for players who may not use signs.
 */
public final class SignModule implements Listener {

    private final SSP plugin;

    public SignModule(SSP plugin) {
        this.plugin = plugin;
    }

    /** Single source of truth for who may use signs. Used by every blocking layer. */
    public boolean canUseSigns(Player player) {
        if (player.hasPermission("ssp.admin")) {
            return true;
        }
        // The timeout is checked before the global switch and the bypass, so neither can restore
        // sign use during a timeout.
        if (plugin.store().timeoutRemaining(player.getUniqueId()) > 0) {
            return false; // timeouts always revoke sign use
        }
        // Either the server-wide sign switch or a per-player bypass is enough.
        return plugin.store().isSignEnabled() || plugin.store().isSignBypassed(player.getUniqueId());
    }

    /**
     * Hook the Paper event that opens the sign editor, if present. Resolved
     * reflectively so the same jar loads on servers where the class is missing.
     */
    public void registerOptionalEvents() {
        try {
            Class<?> raw = Class.forName("io.papermc.paper.event.player.PlayerOpenSignEvent");
            // The class must be a cancellable Event before the unchecked cast and setCancelled
            // below can be relied on.
            if (!Event.class.isAssignableFrom(raw)
                    || !Cancellable.class.isAssignableFrom(raw)) {
                return;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Event> cls = (Class<? extends Event>) raw;
            // The final true argument means events already cancelled by another listener are not
            // passed to the executor.
            plugin.getServer().getPluginManager().registerEvent(
                    cls,
                    this,
                    EventPriority.HIGH,
                    (listener, event) -> {
                        // The executor receives a plain Event, so its type is checked again before
                        // any cast.
                        if (!cls.isInstance(event)) {
                            return;
                        }
                        if (!(event instanceof PlayerEvent playerEvent)) {
                            return;
                        }
                        Player player = playerEvent.getPlayer();
                        if (!canUseSigns(player)) {
                            ((Cancellable) event).setCancelled(true);
                            deny(player);
                        }
                    },
                    plugin,
                    true);
            plugin.getLogger().info("Paper sign-open event hooked; sign UI is blocked at the source.");
        } catch (ClassNotFoundException ignored) {
            plugin.getLogger().info("Running without PlayerOpenSignEvent (Spigot or pre-1.20); "
                    + "signs are locked down by interaction blocking and text wiping.");
        } catch (Throwable t) {
            plugin.getLogger().warning("Could not hook PlayerOpenSignEvent: " + t.getMessage());
        }
    }

    /** Cancel right-clicks on signs for players who may not use signs. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Block block = event.getClickedBlock();
        if (block == null || !(block.getState() instanceof Sign)) {
            return;
        }
        Player player = event.getPlayer();
        if (canUseSigns(player)) {
            return;
        }
        event.setCancelled(true);
        deny(player);
    }

    /**
     * Wipe the submitted lines (or cancel the change, depending on config) for
     * players who may not use signs.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onSignChange(SignChangeEvent event) {
        Player player = event.getPlayer();
        if (canUseSigns(player)) {
            return;
        }
        // By default the change goes through with blank lines, so the sign ends up empty. When set
        // to false, the change is cancelled and the old text stays.
        if (plugin.getConfig().getBoolean("sign.wipe-hacked-updates", true)) {
            // A sign has four lines, indexed 0 to 3.
            for (int i = 0; i < 4; i++) {
                event.setLine(i, "");
            }
        } else {
            event.setCancelled(true);
        }
        deny(player);
    }

    /**
     * Best effort for players already editing when they lose sign access: open a
     * dummy inventory and close it on the next tick to force out any open editor.
     */
    public void forceCloseAll() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (!canUseSigns(player)) {
                forceClose(player);
            }
        }
    }

    public void forceClose(Player player) {
        try {
            Inventory dummy =
                    plugin.getServer().createInventory(null, 9, " ");
            // Opening any inventory replaces the open sign editor. Closing it on the next tick
            // leaves the player with nothing open.
            player.openInventory(dummy);
            plugin.getServer().getScheduler().runTask(plugin, player::closeInventory);
        } catch (Throwable ignored) {
            // best effort only; failures are ignored
        }
    }

    private void deny(Player player) {
        Msg.raw(player, plugin.getConfig().getString(
                "sign.denied-message", "&7You cannot write on signs right now."));
    }
}

/*
 * Keeps server bans and anvil timeouts as absolute expiry times in the plugin's store, writing
 * each change to disk at once. Bans are enforced at both the async pre-login and the sync login
 * stages. Timeouts empty the anvil output, cancel clicks on its result slot and, through the sign
 * module, push the player out of any open sign editor. Holders of ssp.admin bypass the anvil
 * checks.
 */
package dk.evtelor.ssp.module;

import dk.evtelor.ssp.SSP;
import dk.evtelor.ssp.util.Msg;
import dk.evtelor.ssp.util.TimeArg;

import java.util.UUID;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent;

/**
 * Server-wide bans, native login enforcement, and anvil (item rename) timeouts.
 */
public final class PunishModule implements Listener {

    private final SSP plugin;

    public PunishModule(SSP plugin) {
        this.plugin = plugin;
    }

    // ---------------------------------------------------------------- bans

    /** Ban a resolved player for durationMillis and kick them if online. */
    public void ban(UUID id, String name, long durationMillis) {
        plugin.store().rememberName(id, name);
        // The expiry is absolute epoch milliseconds: for example, a now of 1,000,000 plus a
        // duration of 60,000 stores 1,060,000.
        long until = System.currentTimeMillis() + durationMillis;
        plugin.store().setBan(id, until);
        plugin.store().save();
        Player online = plugin.getServer().getPlayer(id);
        if (online != null && online.isOnline()) {
            // The screen is built from the full duration, not the time left.
            String screen = banScreen(durationMillis);
            // runTask defers the kick to the server's main thread on a later tick.
            plugin.getServer().getScheduler().runTask(plugin, () -> online.kickPlayer(screen));
        }
    }

    public boolean unban(UUID id) {
        // The store is saved only when clearBan reports that a ban was removed, so unbanning a
        // player who is not banned writes nothing.
        boolean cleared = plugin.store().clearBan(id);
        if (cleared) {
            plugin.store().save();
        }
        return cleared;
    }

    /**
     * The remaining milliseconds are formatted by TimeArg.format into {time} in the configured
     * template, and the colour codes are then translated.
     */
    private String banScreen(long remaining) {
        String template = plugin.getConfig().getString("admin.ban.screen",
                "&c&lUNSTABLE SMP\n\n&7You are banned from this server.\n\n&fTime remaining: &e{time}");
        return Msg.color(template.replace("{time}", TimeArg.format(remaining)));
    }

    /**
     * LOWEST priority runs first, so listeners at higher priorities can still see or change this
     * result.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // A value above zero means the ban is active; zero or less lets the player in.
        long remaining = plugin.store().banRemaining(event.getUniqueId());
        if (remaining > 0) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, banScreen(remaining));
        }
    }

    /**
     * The same check repeats here, so a ban set between pre-login and login still blocks the join.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onLogin(PlayerLoginEvent event) {
        long remaining = plugin.store().banRemaining(event.getPlayer().getUniqueId());
        if (remaining > 0) {
            event.disallow(PlayerLoginEvent.Result.KICK_BANNED, banScreen(remaining));
        }
    }

    // ---------------------------------------------------------------- timeouts

    public void timeout(UUID id, String name, long durationMillis) {
        plugin.store().rememberName(id, name);
        plugin.store().setTimeout(id, System.currentTimeMillis() + durationMillis);
        plugin.store().save();
        Player online = plugin.getServer().getPlayer(id);
        if (online != null && online.isOnline()) {
            // An online player is told at once that they are in timeout.
            Msg.raw(online, plugin.getConfig().getString(
                    "admin.timeout.denied-message", "&7You are in timeout."));
            // Only this player is pushed out, and only if the timeout took their sign access.
            if (!plugin.signs().canUseSigns(online)) {
                plugin.signs().forceClose(online);
            }
        }
    }

    public boolean clearTimeout(UUID id) {
        boolean cleared = plugin.store().clearTimeout(id);
        if (cleared) {
            plugin.store().save();
        }
        return cleared;
    }

    /**
     * A timeout that is missing or has expired gives a remaining time of zero or less, which
     * counts as not timed out.
     */
    public boolean isTimedOut(UUID id) {
        return plugin.store().timeoutRemaining(id) > 0;
    }

    /** While a non-admin viewer is timed out, the anvil produces no result. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        // A single timed-out non-admin viewer is enough to clear the result for everyone viewing
        // this anvil.
        for (HumanEntity viewer : event.getInventory().getViewers()) {
            if (viewer instanceof Player player
                    && !player.hasPermission("ssp.admin")
                    && isTimedOut(player.getUniqueId())) {
                // HIGHEST priority lets this null result override results set by earlier
                // listeners.
                event.setResult(null);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAnvilClick(InventoryClickEvent event) {
        if (event.getInventory().getType() != InventoryType.ANVIL) {
            return;
        }
        // Raw slot 2 is the anvil output, so only taking the result is blocked.
        if (event.getRawSlot() != 2) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!player.hasPermission("ssp.admin") && isTimedOut(player.getUniqueId())) {
            event.setCancelled(true);
            Msg.raw(player, plugin.getConfig().getString(
                    "admin.timeout.denied-message", "&7You are in timeout."));
        }
    }
}

package dk.evtelor.ssp.module;

import dk.evtelor.ssp.SSP;
import dk.evtelor.ssp.util.Msg;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * The mute system.
 *
 * Speaking is refused when the global chat lock is on (unless the player bears
 * {@code ssp.admin} or is whitelisted), or while the player is individually
 * timed out. Denied attempts are echoed to operators running spy mode so they
 * can see who keeps trying.
 */
public final class ChatModule implements Listener {

    private final SSP plugin;
    /**
     * The set is concurrent because onChat runs on async chat threads while toggles come from the
     * main thread.
     */
    private final Set<UUID> spies = ConcurrentHashMap.newKeySet();

    public ChatModule(SSP plugin) {
        this.plugin = plugin;
    }

    /** @return true when {@code player} is allowed to chat right now. */
    public boolean canChat(Player player) {
        // ssp.admin bypasses both the timeout and the global lock.
        if (player.hasPermission("ssp.admin")) {
            return true;
        }
        // A timeout outranks the whitelist, so a whitelisted player still cannot speak while timed
        // out.
        if (plugin.store().timeoutRemaining(player.getUniqueId()) > 0) {
            return false;
        }
        return plugin.store().isChatEnabled() || plugin.store().isChatWhitelisted(player.getUniqueId());
    }

    /**
     * LOWEST runs first, so listeners that ignore cancelled events never see a denied message.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player sender = event.getPlayer();
        if (canChat(sender)) {
            return;
        }

        event.setCancelled(true);
        // The timeout is checked again only to choose which denial message to send.
        boolean timedOut = plugin.store().timeoutRemaining(sender.getUniqueId()) > 0;
        Msg.raw(sender, timedOut
                ? plugin.getConfig().getString("admin.timeout.denied-message", "&7You are in timeout.")
                : plugin.getConfig().getString("chat.denied-message", "&7You cannot speak right now."));

        broadcastToSpies(sender, event.getMessage());
    }

    private void broadcastToSpies(Player sender, String message) {
        if (spies.isEmpty()) {
            return;
        }
        String line = ChatColor.DARK_GRAY + "[" + ChatColor.RED + "spy"
                + ChatColor.DARK_GRAY + "] " + ChatColor.GRAY + sender.getName()
                + ChatColor.DARK_GRAY + ": " + ChatColor.WHITE + message;
        for (UUID id : spies) {
            Player spy = plugin.getServer().getPlayer(id);
            // Spies who went offline or lost ssp.admin stay in the set but receive nothing.
            if (spy != null && spy.isOnline() && spy.hasPermission("ssp.admin")) {
                spy.sendMessage(line);
            }
        }
    }

    /** @return true when spy mode is now on for this operator. */
    public boolean toggleSpy(UUID id) {
        if (spies.add(id)) {
            return true;
        }
        spies.remove(id);
        return false;
    }

    public boolean isSpying(UUID id) {
        return spies.contains(id);
    }

    public void shutdown() {
        spies.clear();
    }
}

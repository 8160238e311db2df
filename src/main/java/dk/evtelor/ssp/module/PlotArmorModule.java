/*
 * Keeps players flagged in the plugin store alive by cancelling any damage event that would bring
 * their health to zero or below, setting their health to a configured floor and, for void damage,
 * teleporting them onto the top block of their column. reload reads the settings, preferring
 * plotarmor.* keys and falling back to immortal.* ones; until it runs, the field defaults apply.
 * Ignored causes and players holding a totem in either hand are passed through untouched.
 */
package dk.evtelor.ssp.module;

import dk.evtelor.ssp.SSP;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.PlayerInventory;

/**
 * PlotArmor: a lethal blow to a protected player leaves them alive at
 * {@code locked-health} instead, and void damage can step them back onto
 * solid ground instead of dropping them.
 *
 * Damage causes listed under {@code ignored-causes} are left to kill the
 * player.
 */
public final class PlotArmorModule implements Listener {

    private final SSP plugin;
    private final Set<EntityDamageEvent.DamageCause> ignored = new HashSet<>();

    private double lockedHealth = 1.0;
    private boolean voidRescue = true;

    public PlotArmorModule(SSP plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        // The 0.5 floor keeps a rescued player above zero health; for example, a configured 0
        // becomes 0.5.
        lockedHealth = Math.max(0.5, getDouble("locked-health", 1.0));
        voidRescue = getBoolean("void-rescue", true);

        // Cleared first so that a reload replaces the cause set rather than adding to it.
        ignored.clear();
        for (String raw : getStringList("ignored-causes")) {
            try {
                // Names match case-insensitively, so " fall " becomes FALL; an unknown name is
                // logged and skipped while the rest still load.
                ignored.add(EntityDamageEvent.DamageCause.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Unknown damage cause in plotarmor.ignored-causes: " + raw);
            }
        }
    }

    private double getDouble(String key, double fallback) {
        // The immortal.* value only serves as the default, so a plotarmor.* key wins whenever it
        // is set.
        return plugin.getConfig().getDouble("plotarmor." + key,
                plugin.getConfig().getDouble("immortal." + key, fallback));
    }

    private boolean getBoolean(String key, boolean fallback) {
        return plugin.getConfig().getBoolean("plotarmor." + key,
                plugin.getConfig().getBoolean("immortal." + key, fallback));
    }

    private List<String> getStringList(String key) {
        List<String> value = plugin.getConfig().getStringList("plotarmor." + key);
        // An empty plotarmor list counts as absent, so an explicitly empty list still falls back
        // to immortal.*.
        return value.isEmpty() ? plugin.getConfig().getStringList("immortal." + key) : value;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (!plugin.store().hasPlotArmor(player.getUniqueId())) {
            return;
        }
        if (ignored.contains(event.getCause())) {
            return;
        }
        // Only lethal hits are intercepted.
        double health = player.getHealth();
        double incoming = event.getFinalDamage();
        // Example: 6 health and 6 final damage leaves 0, which is lethal and intercepted; 5 damage
        // leaves 1 and passes through.
        if (health - incoming > 0) {
            return;
        }

        if (hasTotem(player)) {
            // The totem pops and the player survives anyway.
            return;
        }

        event.setCancelled(true);
        // Capped at max health because setHealth rejects values above the maximum; a locked-health
        // of 40 with a 20 maximum sets 20.
        player.setHealth(Math.min(lockedHealth, maxHealth(player)));
        player.setFireTicks(0);

        if (voidRescue && event.getCause() == EntityDamageEvent.DamageCause.VOID) {
            rescueFromVoid(player);
        }
    }

    private boolean hasTotem(Player player) {
        PlayerInventory inv = player.getInventory();
        return inv.getItemInMainHand().getType() == Material.TOTEM_OF_UNDYING
                || inv.getItemInOffHand().getType() == Material.TOTEM_OF_UNDYING;
    }

    private double maxHealth(Player player) {
        return player.getMaxHealth();
    }

    /** Puts the player on top of the highest block in their column. */
    private void rescueFromVoid(Player player) {
        // The highest block in the player's X/Z column is used; the 0.5 offsets centre them on it
        // and the 1.0 stands them on top.
        Location target = player.getWorld().getHighestBlockAt(player.getLocation()).getLocation().add(0.5, 1.0, 0.5);
        target.setYaw(player.getLocation().getYaw());
        target.setPitch(player.getLocation().getPitch());
        player.teleport(target);
        // Clears accumulated fall distance so the teleport landing deals no fall damage.
        player.setFallDistance(0);
    }
}

package dk.evtelor.ssp.module;

import dk.evtelor.ssp.SSP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Sound;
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
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Sustained torments and presentation tricks: <strong>shock</strong> (lightning strikes on a timer),
 * <strong>lift</strong> (float the target in the air and pin them there), <strong>isolate</strong>
 * (hide everyone else from them), and <strong>paranoia</strong> (periodic unsettling sound cues).
 *
 * <p>These run on repeating scheduler tasks and so are tracked by the player they target, with
 * everything cleaned up when they leave.
 */
public final class EffectsModule implements Listener {

    /** State saved while a player is lifted, restored exactly on release. */
    private record LiftState(Location anchor, boolean gravity, boolean allowFlight, boolean flying,
                             float walkSpeed, float flySpeed) {
    }

    private final SSP plugin;
    private final Map<UUID, BukkitTask> shocks = new HashMap<>();
    private final Map<UUID, LiftState> lifted = new HashMap<>();
    private final Map<UUID, BukkitTask> liftTasks = new HashMap<>();
    private final Set<UUID> isolated = new HashSet<>();
    private final Map<UUID, BukkitTask> paranoia = new HashMap<>();
    private final List<Sound> paranoiaSounds = new ArrayList<>();

    /** Creates the module; {@link #reload()} loads the paranoia sounds. */
    public EffectsModule(SSP plugin) {
        this.plugin = plugin;
    }

    /** (Re)reads the paranoia sound list from the config. */
    public void reload() {
        // Cleared first so a reload replaces the list instead of appending to it.
        paranoiaSounds.clear();
        for (String raw : plugin.getConfig().getStringList("admin.paranoia.sounds")) {
            try {
                // Trim and ROOT-locale uppercasing let config names match enum constants
                // regardless of case or server locale.
                paranoiaSounds.add(Sound.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().fine("Skipping unknown sound for paranoia: " + raw);
            }
        }
        if (paranoiaSounds.isEmpty()) {
            // Fallback keeps the list non-empty even when every configured name was unknown.
            paranoiaSounds.add(Sound.ENTITY_CREEPER_PRIMED);
        }
    }

    // --- shock ------------------------------------------------------------------------------------

    /** Toggles the shock torment; returns {@code true} if now active, {@code false} if it just stopped. */
    public boolean toggleShock(Player target) {
        UUID id = target.getUniqueId();
        BukkitTask running = shocks.remove(id);
        if (running != null) {
            running.cancel();
            return false;
        }
        // Clamps: interval at least 1 tick and duration at least 1 s. A negative radius becomes 0,
        // so every strike lands on the target.
        int intervalTicks = Math.max(1, plugin.getConfig().getInt("admin.shock.interval-ticks", 5));
        int durationSeconds = Math.max(1, plugin.getConfig().getInt("admin.shock.duration", 6));
        double radius = Math.max(0, plugin.getConfig().getDouble("admin.shock.radius", 3.0));
        // Worked number: 6 s at 5 ticks is 120 / 5 = 24 strikes. The outer max keeps at least one
        // strike when the interval is longer than the whole duration.
        int strikes = Math.max(1, durationSeconds * 20 / intervalTicks);
        // A one-element array lets the Runnable count down, since captured locals must be
        // effectively final.
        int[] remaining = {strikes};
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                // Post-decrement tests the old value, so exactly `strikes` strikes fire and the
                // next run stops the task. For 24 strikes the timer runs 25 times.
                if (!target.isOnline() || remaining[0]-- <= 0) {
                    // Removing the map entry here makes isShocked report false once the strikes
                    // run out or the target leaves.
                    stopShock(id);
                    return;
                }
                ThreadLocalRandom rng = ThreadLocalRandom.current();
                Location at = target.getLocation();
                // Every third strike hits the target directly; the others land at a random offset
                // within the configured radius.
                if (radius > 0 && remaining[0] % 3 != 0) {
                    // The offset is on x and z only, each in [-radius, radius). The radius > 0
                    // guard keeps origin below bound for nextDouble.
                    at = at.clone().add(rng.nextDouble(-radius, radius), 0, rng.nextDouble(-radius, radius));
                }
                target.getWorld().strikeLightningEffect(at);
            }
        }, 0L, intervalTicks);
        shocks.put(id, task);
        return true;
    }

    /** Cancels any running shock task for the given player. */
    private void stopShock(UUID id) {
        BukkitTask task = shocks.remove(id);
        if (task != null) {
            task.cancel();
        }
    }

    /** @return {@code true} if the player is currently being shocked. */
    public boolean isShocked(UUID id) {
        return shocks.containsKey(id);
    }

    // --- lift -------------------------------------------------------------------------------------

    /** Toggles a lift; returns {@code true} if the player is now suspended, {@code false} if released. */
    public boolean toggleLift(Player target) {
        UUID id = target.getUniqueId();
        if (lifted.containsKey(id)) {
            releaseLift(target);
            return false;
        }

        double height = plugin.getConfig().getDouble("admin.lift.height", 3.0);
        Location anchor = target.getLocation().clone().add(0, height, 0);
        // Remember the real movement values, then put the player into flight at the anchor.
        lifted.put(id, new LiftState(anchor, target.hasGravity(), target.getAllowFlight(),
                target.isFlying(), target.getWalkSpeed(), target.getFlySpeed()));
        // Flight is enabled before the teleport so the player arrives at the anchor already
        // flying.
        pinFlight(target);
        target.teleport(anchor);
        target.setGravity(false);
        // Zero walk and fly speed so movement input does nothing while suspended.
        target.setWalkSpeed(0f);
        target.setFlySpeed(0f);

        // Keep re-applying the flight settings every half second while lifted.
        BukkitTask keepAlive = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            // Once the lifted entry is gone this does nothing, even if the task has not been
            // cancelled yet.
            if (!target.isOnline() || !lifted.containsKey(id)) {
                return;
            }
            pinFlight(target);
        }, 10L, 10L);
        liftTasks.put(id, keepAlive);
        return true;
    }

    /** Applies the flight configuration used while lifted (see {@link #toggleLift}). */
    private void pinFlight(Player target) {
        target.setAllowFlight(true);
        target.setFlying(true);
        // Zeroed on every pin so no fall distance builds up while suspended.
        target.setFallDistance(0);
    }

    /**
     * Releases a lifted player with their original state restored. Safe to call for players who are
     * not lifted (no-op).
     */
    public void releaseLift(Player target) {
        UUID id = target.getUniqueId();
        // The task is cancelled before the state check, so a keep-alive is dropped even when no
        // lifted entry exists.
        BukkitTask keepAlive = liftTasks.remove(id);
        if (keepAlive != null) {
            keepAlive.cancel();
        }
        LiftState state = lifted.remove(id);
        if (state == null) {
            return;
        }
        target.setGravity(state.gravity());
        target.setWalkSpeed(state.walkSpeed());
        target.setFlySpeed(state.flySpeed());
        // Restore flying while flight is still allowed, then the prior allow-flight flag.
        target.setFlying(state.flying());
        target.setAllowFlight(state.allowFlight());
        // The fall distance starts from zero at release, so nothing from the suspension carries
        // over into a later fall.
        target.setFallDistance(0);
    }

    /** @return {@code true} if the player is currently lifted. */
    public boolean isLifted(UUID id) {
        return lifted.containsKey(id);
    }

    /**
     * Drags a lifted player back to their suspension point when they move away from it in the same
     * world, keeping their yaw and pitch so they can still look around.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        LiftState state = lifted.get(event.getPlayer().getUniqueId());
        if (state == null || event.getTo() == null) {
            return;
        }
        Location to = event.getTo();
        Location anchor = state.anchor();
        // Moves into another world are left alone; the anchor only applies in its own world.
        if (to.getWorld() == null || !to.getWorld().equals(anchor.getWorld())) {
            return;
        }
        // Ignore offsets under 0.1 block so merely looking around causes no correction.
        if (to.distanceSquared(anchor) < 0.01) {
            return;
        }
        // The anchor is cloned so setting yaw and pitch never changes the saved anchor.
        Location corrected = anchor.clone();
        corrected.setYaw(to.getYaw());
        corrected.setPitch(to.getPitch());
        event.setTo(corrected);
    }

    /** Lifted players cannot interact. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (isLifted(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /** Lifted players cannot attack. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player attacker && isLifted(attacker.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /** Lifted players cannot open inventories. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (isLifted(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /** Lifted players cannot drop items. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        if (isLifted(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /** Lifted players cannot swap hand items. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        if (isLifted(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /** Keeps a lifted player's fly flag pinned by cancelling every flight toggle. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onToggleFlight(PlayerToggleFlightEvent event) {
        if (isLifted(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    // --- isolate ----------------------------------------------------------------------------------

    /** Toggles isolation; returns {@code true} if everyone else is now hidden from the player. */
    public boolean toggleIsolate(Player target) {
        UUID id = target.getUniqueId();
        // Set.remove returns true only if the player was isolated, which makes this the "turn off"
        // branch.
        if (isolated.remove(id)) {
            for (Player other : plugin.getServer().getOnlinePlayers()) {
                if (!other.equals(target)) {
                    target.showPlayer(plugin, other);
                }
            }
            return false;
        }
        isolated.add(id);
        for (Player other : plugin.getServer().getOnlinePlayers()) {
            if (!other.equals(target)) {
                target.hidePlayer(plugin, other);
            }
        }
        return true;
    }

    /** @return {@code true} if the player is currently isolated. */
    public boolean isIsolated(UUID id) {
        return isolated.contains(id);
    }

    // --- paranoia ---------------------------------------------------------------------------------

    /** Toggles paranoia; returns {@code true} if cues started, {@code false} if stopped. */
    public boolean toggleParanoia(Player target) {
        UUID id = target.getUniqueId();
        BukkitTask running = paranoia.remove(id);
        if (running != null) {
            running.cancel();
            return false;
        }
        // Interval is in seconds, with a minimum of 2, because the timer below runs every 20
        // ticks.
        int interval = Math.max(2, plugin.getConfig().getInt("admin.paranoia.interval", 12));
        int[] countdown = {nextDelay(interval)};
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            // Pre-decrement: a cue plays on the run where the countdown reaches zero, then a fresh
            // delay is drawn.
            if (!target.isOnline() || --countdown[0] > 0) {
                return;
            }
            countdown[0] = nextDelay(interval);
            ThreadLocalRandom rng = ThreadLocalRandom.current();
            // reload() leaves the list non-empty, so nextInt gets a positive bound.
            Sound sound = paranoiaSounds.get(rng.nextInt(paranoiaSounds.size()));
            // Play at a loosely-random spot so it reads as coming from somewhere, not their own head.
            Location at = target.getLocation().clone().add(
                    rng.nextDouble(-8, 8), rng.nextDouble(-2, 2), rng.nextDouble(-8, 8));
            // The sound goes only to the target, with pitch between 0.8 and 1.2.
            target.playSound(at, sound, 1f, (float) rng.nextDouble(0.8, 1.2));
        }, 20L, 20L);
        paranoia.put(id, task);
        return true;
    }

    /** Picks a randomized gap (half-interval to 1.5× interval) so cues can't be predicted by rhythm. */
    private int nextDelay(int interval) {
        // Worked number: interval 12 gives nextInt(6, 18), so 6 to 17 seconds with the upper bound
        // exclusive. For interval 2 the max(2, …) gives nextInt(1, 3), keeping the bound above the
        // origin.
        return ThreadLocalRandom.current().nextInt(Math.max(1, interval / 2), Math.max(2, interval * 3 / 2));
    }

    /** @return {@code true} if the player is receiving periodic sound cues. */
    public boolean isParanoid(UUID id) {
        return paranoia.containsKey(id);
    }

    // --- listener + lifecycle ---------------------------------------------------------------------

    /**
     * Keeps isolation coherent as the roster changes: newcomers are hidden from every isolated
     * player, and if the joiner is themselves isolated, everyone else begins hidden from them.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player joiner = event.getPlayer();
        // Each isolated player who is online hides the joiner. getPlayer returns null for anyone
        // offline.
        for (UUID id : isolated) {
            Player hidden = plugin.getServer().getPlayer(id);
            if (hidden != null && !hidden.equals(joiner)) {
                hidden.hidePlayer(plugin, joiner);
            }
        }
        // An isolated joiner starts with all current players hidden from them.
        if (isolated.contains(joiner.getUniqueId())) {
            for (Player other : plugin.getServer().getOnlinePlayers()) {
                if (!other.equals(joiner)) {
                    joiner.hidePlayer(plugin, other);
                }
            }
        }
    }

    /** Tears down every effect bound to a player who left so no task or visibility state lingers. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        stopShock(id);
        BukkitTask cues = paranoia.remove(id);
        if (cues != null) {
            cues.cancel();
        }
        // Lift state is restored while the player object is still available on quit.
        releaseLift(player);
        isolated.remove(id);
    }

    /** Cancels all effect tasks and restores touched players. */
    public void shutdown() {
        for (BukkitTask task : shocks.values()) {
            task.cancel();
        }
        shocks.clear();
        for (BukkitTask task : paranoia.values()) {
            task.cancel();
        }
        paranoia.clear();
        // Iterates a copy because releaseLift removes entries from lifted during the loop.
        for (UUID id : new HashSet<>(lifted.keySet())) {
            Player player = plugin.getServer().getPlayer(id);
            if (player != null) {
                releaseLift(player);
            }
        }
        // Cancel leftovers in case a keep-alive outlived its player's lifted-map entry.
        for (BukkitTask task : liftTasks.values()) {
            task.cancel();
        }
        liftTasks.clear();
        // Entries for offline players, whose state could not be restored, are dropped here.
        lifted.clear();
        // Iterates a copy because toggleIsolate removes from isolated while showing the others
        // again.
        for (UUID id : new HashSet<>(isolated)) {
            Player player = plugin.getServer().getPlayer(id);
            if (player != null) {
                toggleIsolate(player);
            }
        }
        isolated.clear();
    }
}

/*
 * Applies reversible prank effects to individual players on a Bukkit server and undoes them on
 * request, on quit, or at shutdown. Most effects use one toggle pattern: a call removes and
 * cancels the player's existing entry and returns false, or else stores a new repeating scheduler
 * task under the player's UUID and returns true, so presence in a map or set is the effect's on
 * flag. Lifting also saves the player's gravity, flight and speeds so release can restore them,
 * and event handlers pin lifted players in place and block their actions. Settings come from the
 * troll config section, with the admin section as fallback in the helpers, and reload must fill
 * the paranoia sound list before paranoia is switched on.
 */
package dk.evtelor.ssp.module;

import dk.evtelor.ssp.SSP;
import dk.evtelor.ssp.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.WeatherType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class TrollModule implements Listener {

    /** Everything needed to undo a lift and re-anchor the player during it. */
    private record LiftState(Location anchor, boolean gravity, boolean allowFlight, boolean flying, float walkSpeed, float flySpeed) {}

    private final SSP plugin;

    /**
     * Each map ties a player's UUID to the task driving one effect; having a key means the effect
     * is on, so the is-methods only test membership and every stop path must remove the key as
     * well as cancel the task.
     */
    private final Map<UUID, BukkitTask> shocks = new HashMap<>();
    /**
     * Lift uses two maps with the same keys: lifted holds the saved state and anchor, liftTasks
     * the flight re-assert timer, and releaseLift clears both.
     */
    private final Map<UUID, LiftState> lifted = new HashMap<>();
    private final Map<UUID, BukkitTask> liftTasks = new HashMap<>();
    /**
     * Isolate and rain need no task, so a set alone records who has them; the change stays on the
     * player until undone.
     */
    private final Set<UUID> isolated = new HashSet<>();
    private final Map<UUID, BukkitTask> paranoia = new HashMap<>();
    private final Map<UUID, BukkitTask> blinded = new HashMap<>();
    private final Map<UUID, BukkitTask> nauseated = new HashMap<>();
    private final Map<UUID, BukkitTask> fireworked = new HashMap<>();
    private final Set<UUID> rained = new HashSet<>();
    private final Map<UUID, BukkitTask> actionBarred = new HashMap<>();
    private final Map<UUID, BukkitTask> spinning = new HashMap<>();
    /**
     * A UUID stays in launchProtected until its timer in launchTimers fires, and fall damage is
     * cancelled while it is there.
     */
    private final Set<UUID> launchProtected = new HashSet<>();
    private final Map<UUID, BukkitTask> launchTimers = new HashMap<>();

    /**
     * Filled by reload; the sound pick in toggleParanoia needs this list non-empty, so reload must
     * run before paranoia is switched on.
     */
    private final List<Sound> paranoiaSounds = new ArrayList<>();

    public TrollModule(SSP plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads troll.<path>, falls back to admin.<path>, and only then to def, so a value under the
     * admin section still applies when the troll section has none.
     */
    private double getDouble(String path, double def) {
        return plugin.getConfig().getDouble("troll." + path, plugin.getConfig().getDouble("admin." + path, def));
    }

    private int getInt(String path, int def) {
        return plugin.getConfig().getInt("troll." + path, plugin.getConfig().getInt("admin." + path, def));
    }

    /**
     * Lists get no default argument, so an empty troll list counts as missing and the admin list
     * is used instead; an explicitly empty troll list falls through the same way.
     */
    private List<String> getStringList(String path) {
        List<String> list = plugin.getConfig().getStringList("troll." + path);
        return list.isEmpty() ? plugin.getConfig().getStringList("admin." + path) : list;
    }

    /** (Re)reads the paranoia sound list from config. */
    public void reload() {
        // Cleared first so a reload replaces the previous sounds instead of appending to them.
        paranoiaSounds.clear();
        for (String raw : getStringList("paranoia.sounds")) {
            try {
                // Names are trimmed and upper-cased to match enum constant names, so lower-case or
                // padded entries still resolve; an unknown name throws and is skipped.
                paranoiaSounds.add(Sound.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().fine("Skipping unknown sound for paranoia: " + raw);
            }
        }
        // The fallback keeps the list non-empty when no entry was configured or every entry was
        // invalid.
        if (paranoiaSounds.isEmpty()) paranoiaSounds.add(Sound.ENTITY_CREEPER_PRIMED);
    }

    // --- Shock: rapid repeated lightning ---

    public boolean toggleShock(Player target) {
        UUID id = target.getUniqueId();
        BukkitTask removed = shocks.remove(id);
        if (removed != null) {
            removed.cancel();
            return false;
        }

        int interval = Math.max(1, getInt("shock.interval-ticks", 5));
        int duration = Math.max(1, getInt("shock.duration", 6));
        double radius = Math.max(0.0, getDouble("shock.radius", 3.0));
        // Total strikes equal the duration in ticks divided by the interval, with a minimum of
        // one: the defaults give 6 * 20 / 5 = 24 strikes, one every 5 ticks. The count sits in a
        // one-element array because the anonymous Runnable can only capture effectively final
        // locals.
        int[] left = new int[]{Math.max(1, duration * 20 / interval)};

        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                // The post-decrement tests the old value, so with 24 left the task strikes 24
                // times and stops on its 25th run; it also stops itself once the player is
                // offline.
                if (!target.isOnline() || left[0]-- <= 0) {
                    stopShock(id);
                    return;
                }
                ThreadLocalRandom rnd = ThreadLocalRandom.current();
                Location at = target.getLocation();
                // This is tested after the decrement, so the values 23 down to 0 are seen; the
                // eight multiples of 3 among them strike the player's own spot, and the other
                // sixteen are offset by up to radius blocks on x and z.
                if (left[0] % 3 != 0) {
                    // most strikes wander around the player, a few stay on them
                    at = at.clone().add(rnd.nextDouble(-radius, radius), 0, rnd.nextDouble(-radius, radius));
                }
                // effect-only bolt, no damage or fire
                target.getWorld().strikeLightningEffect(at);
            }
        }, 0L, interval);
        shocks.put(id, task);
        return true;
    }

    private void stopShock(UUID id) {
        BukkitTask task = shocks.remove(id);
        if (task != null) task.cancel();
    }

    public boolean isShocked(UUID id) {
        return shocks.containsKey(id);
    }

    // --- Lift: hover the player in mid-air until toggled off ---

    public boolean toggleLift(Player target) {
        UUID id = target.getUniqueId();
        if (lifted.containsKey(id)) {
            releaseLift(target);
            return false;
        }

        double height = getDouble("lift.height", 3.0);
        // The anchor is fixed once, height blocks (default 3) above where the player stood. The
        // state is saved before anything on the player changes, so release gets back the original
        // values.
        Location anchor = target.getLocation().clone().add(0, height, 0);
        lifted.put(id, new LiftState(anchor, target.hasGravity(), target.getAllowFlight(),
                target.isFlying(), target.getWalkSpeed(), target.getFlySpeed()));

        // Flight is enabled before the teleport so the player does not start falling from the
        // anchor; with gravity off and zero walk and fly speeds, only raw movement input is left,
        // and onMove reverts that.
        pinFlight(target);
        target.teleport(anchor);
        target.setGravity(false);
        // freeze regular movement
        target.setWalkSpeed(0.0f);
        target.setFlySpeed(0.0f);

        // keep re-asserting flight every 10 ticks while lifted
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            // The key check stops a timer run that fires after release from turning flight back
            // on; an offline player is skipped rather than cleaned up, because onQuit releases the
            // lift.
            if (!target.isOnline() || !lifted.containsKey(id)) return;
            pinFlight(target);
        }, 10L, 10L);
        liftTasks.put(id, task);
        return true;
    }

    /** Re-asserts flight so the lifted player keeps hovering. */
    private void pinFlight(Player target) {
        // Flight must be allowed before setFlying(true) is accepted, hence this order; zeroing the
        // fall distance keeps the hover from building up fall damage.
        target.setAllowFlight(true);
        target.setFlying(true);
        target.setFallDistance(0.0f);
    }

    public void releaseLift(Player target) {
        UUID id = target.getUniqueId();
        // The timer is cancelled even when no state is stored, and a missing state means the
        // player was not lifted, so repeated calls do nothing more.
        BukkitTask task = liftTasks.remove(id);
        if (task != null) task.cancel();
        LiftState state = lifted.remove(id);
        if (state == null) return;

        target.setGravity(state.gravity());
        target.setWalkSpeed(state.walkSpeed());
        target.setFlySpeed(state.flySpeed());
        // Flying is restored before allowFlight. If flight was not allowed before, flying was
        // false too, so flying is switched off while still allowed and only then is flight
        // withdrawn.
        target.setFlying(state.flying());
        target.setAllowFlight(state.allowFlight());
        // Clears the fall distance at the moment of release; any fall from the anchor height after
        // this is counted from zero.
        target.setFallDistance(0.0f);
    }

    public boolean isLifted(UUID id) {
        return lifted.containsKey(id);
    }

    // Snaps a lifted player back to the anchor, keeping the direction they look in.
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        LiftState state = lifted.get(player.getUniqueId());
        if (state == null || event.getTo() == null) return;
        Location to = event.getTo();
        Location anchor = state.anchor();
        // Cross-world moves are skipped because distanceSquared throws for locations in different
        // worlds. Destinations within 0.1 blocks of the anchor (squared distance under 0.01) pass
        // through, so turning the head alone is not rewritten.
        if (to.getWorld() == null || !to.getWorld().equals(anchor.getWorld()) || to.distanceSquared(anchor) < 0.01) return;

        // The destination becomes a copy of the anchor carrying the new yaw and pitch, so the
        // player can look around, but any step, say 0.3 blocks east, is snapped back to the
        // anchor.
        Location corrected = anchor.clone();
        corrected.setYaw(to.getYaw());
        corrected.setPitch(to.getPitch());
        event.setTo(corrected);
    }

    // Lifted players can't interact, attack, open inventories, drop or swap items, or toggle flight.
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Priority HIGH with ignoreCancelled lets these cancellations run after normal-priority
        // handlers and skip events that are already cancelled.
        if (isLifted(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        // Only a Player damager counts here, so a lifted player's direct hits are blocked, while
        // damage that the lifted player takes is left alone.
        if (event.getDamager() instanceof Player attacker && isLifted(attacker.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (isLifted(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        if (isLifted(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        if (isLifted(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onToggleFlight(PlayerToggleFlightEvent event) {
        // Cancelling keeps a lifted player from switching flight off themselves, which pinFlight
        // would otherwise only undo up to 10 ticks later.
        if (isLifted(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    // --- Isolate: hide target from everyone and everyone from target ---

    public boolean toggleIsolate(Player target) {
        UUID id = target.getUniqueId();
        // Only the target's own view changes: every other online player is hidden from or shown to
        // the target, and what others see of the target stays as it is. A successful remove means
        // isolation was on, so this call turns it off.
        if (isolated.remove(id)) {
            for (Player other : plugin.getServer().getOnlinePlayers()) {
                if (!other.equals(target)) target.showPlayer(plugin, other);
            }
            return false;
        }
        isolated.add(id);
        // Only players online now are hidden here; players who join later are hidden in onJoin.
        for (Player other : plugin.getServer().getOnlinePlayers()) {
            if (!other.equals(target)) target.hidePlayer(plugin, other);
        }
        return true;
    }

    public boolean isIsolated(UUID id) {
        return isolated.contains(id);
    }

    // --- Paranoia: spooky ambient sounds at random intervals ---

    public boolean toggleParanoia(Player target) {
        UUID id = target.getUniqueId();
        BukkitTask removed = paranoia.remove(id);
        if (removed != null) {
            removed.cancel();
            return false;
        }

        // The interval is in seconds, because the timer below runs every 20 ticks and counts down
        // once per run; the floor of 2 keeps the range in nextDelay non-empty.
        int interval = Math.max(2, getInt("paranoia.interval", 12));
        int[] countdown = new int[]{nextDelay(interval)};
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            if (!target.isOnline()) return;
            // The task returns until the countdown reaches zero and then draws a fresh delay, so
            // sounds come at irregular spacing; the countdown does not advance while the player is
            // offline.
            if (--countdown[0] > 0) return;
            countdown[0] = nextDelay(interval);

            ThreadLocalRandom rnd = ThreadLocalRandom.current();
            Sound sound = paranoiaSounds.get(rnd.nextInt(paranoiaSounds.size()));
            // The sound is placed up to 8 blocks off horizontally and up to 2 vertically, and
            // target.playSound plays it to the target alone, with a pitch between 0.8 and 1.2.
            Location at = target.getLocation().clone().add(rnd.nextDouble(-8, 8), rnd.nextDouble(-2, 2), rnd.nextDouble(-8, 8));
            target.playSound(at, sound, 1.0f, (float) rnd.nextDouble(0.8, 1.2));
        }, 20L, 20L);
        paranoia.put(id, task);
        return true;
    }

    private int nextDelay(int interval) {
        // The upper bound of nextInt is exclusive, so the default 12 gives 6 to 17 seconds and the
        // minimum 2 gives 1 or 2; the guards keep the lower bound at least 1 and below the upper
        // bound.
        return ThreadLocalRandom.current().nextInt(Math.max(1, interval / 2), Math.max(2, interval * 3 / 2));
    }

    public boolean isParanoid(UUID id) {
        return paranoia.containsKey(id);
    }

    // --- Blind / Nausea: effects kept up by a refresh loop and removed when toggled off ---

    public boolean toggleBlind(Player target) {
        return togglePotionLoop(blinded, target, PotionEffectType.BLINDNESS);
    }

    public boolean isBlinded(UUID id) {
        return blinded.containsKey(id);
    }

    public boolean toggleNausea(Player target) {
        // CONFUSION is the nausea effect
        return togglePotionLoop(nauseated, target, PotionEffectType.CONFUSION);
    }

    public boolean isNauseated(UUID id) {
        return nauseated.containsKey(id);
    }

    private boolean togglePotionLoop(Map<UUID, BukkitTask> tracker, Player target, PotionEffectType type) {
        UUID id = target.getUniqueId();
        BukkitTask removed = tracker.remove(id);
        if (removed != null) {
            removed.cancel();
            // Toggling off removes the effect at once instead of letting the last 7-second
            // application run out.
            target.removePotionEffect(type);
            return false;
        }

        // 7-second effect refreshed every 5 seconds keeps it seamless while on
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            if (!target.isOnline()) return;
            // Amplifier 0 is level I, and the three false flags make the effect non-ambient, with
            // no particles and no icon.
            target.addPotionEffect(new PotionEffect(type, 140, 0, false, false, false));
        }, 0L, 100L);
        tracker.put(id, task);
        return true;
    }

    // --- Fireworks: harmless pop of sparks and rocket sounds over the player ---

    public boolean toggleFirework(Player target) {
        UUID id = target.getUniqueId();
        BukkitTask removed = fireworked.remove(id);
        if (removed != null) {
            removed.cancel();
            return false;
        }

        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            // An offline target ends the effect at its next run by removing and cancelling its own
            // task.
            if (!target.isOnline()) {
                stopFirework(id);
                return;
            }
            // The burst sits one block above the feet. The 40 sparks (spread 0.5 per axis, speed
            // 0.05) and the blast sound go through the world, so nearby players see and hear them
            // too; it repeats every 30 ticks, 1.5 seconds.
            Location at = target.getLocation().clone().add(0, 1, 0);
            target.getWorld().spawnParticle(Particle.FIREWORKS_SPARK, at, 40, 0.5, 0.5, 0.5, 0.05);
            target.getWorld().playSound(at, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.0f, 1.0f);
        }, 0L, 30L);
        fireworked.put(id, task);
        return true;
    }

    private void stopFirework(UUID id) {
        BukkitTask task = fireworked.remove(id);
        if (task != null) task.cancel();
    }

    public boolean isFireworked(UUID id) {
        return fireworked.containsKey(id);
    }

    // --- Rain: makes it rain for just this player ---

    public boolean toggleRain(Player target) {
        UUID id = target.getUniqueId();
        if (rained.remove(id)) {
            // Sets the player back to following the server's weather rather than forcing clear
            // skies.
            target.resetPlayerWeather();
            return false;
        }
        rained.add(id);
        // This weather is per player only; the world's weather and other players stay as they are.
        target.setPlayerWeather(WeatherType.DOWNFALL);
        return true;
    }

    public boolean isRained(UUID id) {
        return rained.contains(id);
    }

    // --- Title and action bar messages ---

    public void sendTitle(Player target, String line) {
        // These settings read troll.title directly, without the admin fallback the helpers use.
        // Times are in ticks, so the defaults fade in over 0.5 s, stay 3 s and fade out over 1 s;
        // stay has a floor of 1.
        int fadeIn = Math.max(0, plugin.getConfig().getInt("troll.title.fade-in", 10));
        int stay = Math.max(1, plugin.getConfig().getInt("troll.title.stay", 60));
        int fadeOut = Math.max(0, plugin.getConfig().getInt("troll.title.fade-out", 20));
        target.sendTitle(Msg.color(line), "", fadeIn, stay, fadeOut);
    }

    /**
     * The text is fixed when toggling on, and the line passed when toggling off is ignored, so
     * changing the message means toggling off and on again; while on, the bar is resent every 40
     * ticks.
     */
    public boolean toggleActionBar(Player target, String line) {
        UUID id = target.getUniqueId();
        BukkitTask removed = actionBarred.remove(id);
        if (removed != null) {
            // Cancelling stops the resends; the bar already on screen is left to fade on its own.
            removed.cancel();
            return false;
        }

        TextComponent message = new TextComponent(Msg.color(line));
        // the action bar fades after a few seconds, so repeated sends keep it pinned
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            if (!target.isOnline()) return;
            target.spigot().sendMessage(ChatMessageType.ACTION_BAR, message);
        }, 0L, 40L);
        actionBarred.put(id, task);
        return true;
    }

    public boolean isActionBarred(UUID id) {
        return actionBarred.containsKey(id);
    }

    // --- Spin: rotate the player's view every tick ---

    public boolean toggleSpin(Player target) {
        UUID id = target.getUniqueId();
        BukkitTask removed = spinning.remove(id);
        if (removed != null) {
            removed.cancel();
            return false;
        }

        // Read directly from troll.spin with no fallback. At the default 12 degrees per tick, the
        // view makes a full turn every 30 ticks, or 1.5 seconds, and a negative value turns the
        // other way.
        float step = (float) plugin.getConfig().getDouble("troll.spin.degrees-per-tick", 12.0);
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            if (!target.isOnline()) {
                stopSpin(id);
                return;
            }
            Location at = target.getLocation();
            at.setYaw(at.getYaw() + step);
            // Teleporting to the same spot with the new yaw turns the view. The yaw is read fresh
            // each tick, so the player's own mouse movement adds to the spin instead of being
            // overwritten.
            target.teleport(at);
        }, 0L, 1L);
        spinning.put(id, task);
        return true;
    }

    private void stopSpin(UUID id) {
        BukkitTask task = spinning.remove(id);
        if (task != null) task.cancel();
    }

    public boolean isSpinning(UUID id) {
        return spinning.containsKey(id);
    }

    // --- Launch: send the player flying upward; fall damage is waived for a while ---

    public void launch(Player target) {
        // Power is the upward velocity in blocks per tick; the new vector replaces any horizontal
        // motion with zero.
        double power = plugin.getConfig().getDouble("troll.launch.power", 1.6);
        UUID id = target.getUniqueId();
        // Protection is set before the velocity is applied, so it covers the whole flight.
        launchProtected.add(id);
        target.setVelocity(new Vector(0, power, 0));

        // fall protection ends 200 ticks after the latest launch; an earlier launch's timer is dropped
        cancel(launchTimers, id);
        // The timer removes its own entry when it fires, so launchTimers only holds pending
        // timers; 200 ticks is 10 seconds.
        launchTimers.put(id, plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            launchProtected.remove(id);
            launchTimers.remove(id);
        }, 200L));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLaunchLanding(EntityDamageEvent event) {
        // Only fall damage is waived, and protection is not used up by the first landing, so every
        // fall within the 10 seconds is cancelled; HIGHEST priority lets this cancel come after
        // most other handlers.
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;
        if (event.getEntity() instanceof Player player && launchProtected.contains(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    // Hides a joining player from isolated players, and everyone from a joining isolated player
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player joiner = event.getPlayer();
        // Isolated players who are offline resolve to null and are skipped.
        for (UUID id : isolated) {
            Player isolatedPlayer = plugin.getServer().getPlayer(id);
            if (isolatedPlayer != null && !isolatedPlayer.equals(joiner)) {
                isolatedPlayer.hidePlayer(plugin, joiner);
            }
        }
        // An isolated joiner has every other online player hidden from their own view, matching
        // what toggleIsolate does when isolation starts.
        if (isolated.contains(joiner.getUniqueId())) {
            for (Player other : plugin.getServer().getOnlinePlayers()) {
                if (!other.equals(joiner)) joiner.hidePlayer(plugin, other);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        // Each per-player record is dropped on quit, so nothing from this session carries over to
        // the next login; the paranoia task is cancelled inline because it has no stop helper.
        stopShock(id);
        BukkitTask sound = paranoia.remove(id);
        if (sound != null) sound.cancel();
        // The lift is released rather than only forgotten, so gravity, flight and speeds are
        // restored on the leaving player.
        releaseLift(player);
        // Isolation and rain are only forgotten here, not reversed.
        isolated.remove(id);
        cancel(blinded, id);
        cancel(nauseated, id);
        stopFirework(id);
        rained.remove(id);
        cancel(actionBarred, id);
        stopSpin(id);
        // Only the protection flag is removed; a pending launch timer later finds nothing left to
        // remove and clears its own entry.
        launchProtected.remove(id);
    }

    /**
     * Removes the entry before cancelling it, and does nothing when the player has no task in that
     * tracker.
     */
    private void cancel(Map<UUID, BukkitTask> tracker, UUID id) {
        BukkitTask task = tracker.remove(id);
        if (task != null) task.cancel();
    }

    public void shutdown() {
        for (BukkitTask task : shocks.values()) task.cancel();
        shocks.clear();
        for (BukkitTask task : paranoia.values()) task.cancel();
        paranoia.clear();
        // The loop walks copies because releaseLift and toggleIsolate remove from the very
        // collections being walked, which would otherwise throw ConcurrentModificationException.
        for (UUID id : new HashSet<>(lifted.keySet())) {
            Player player = plugin.getServer().getPlayer(id);
            if (player != null) releaseLift(player);
        }
        // Cancels the timers and drops the state of lifted players who are offline and so were not
        // released above.
        for (BukkitTask task : liftTasks.values()) task.cancel();
        liftTasks.clear();
        lifted.clear();
        for (UUID id : new HashSet<>(isolated)) {
            Player player = plugin.getServer().getPlayer(id);
            // Every player listed here is isolated, so this call turns isolation off and shows the
            // other players again.
            if (player != null) toggleIsolate(player);
        }
        isolated.clear();
        // For these trackers only the tasks are cancelled and the entries cleared.
        for (Map<UUID, BukkitTask> tracker : List.of(blinded, nauseated, fireworked, actionBarred, spinning)) {
            for (BukkitTask task : tracker.values()) task.cancel();
            tracker.clear();
        }
        for (UUID id : new HashSet<>(rained)) {
            Player player = plugin.getServer().getPlayer(id);
            // Online rained players get the server weather back; entries for offline players are
            // only cleared.
            if (player != null) player.resetPlayerWeather();
        }
        rained.clear();
        launchProtected.clear();
    }
}

package dk.evtelor.ssp.module;

import dk.evtelor.ssp.SSP;
import dk.evtelor.ssp.identity.Profile;
import dk.evtelor.ssp.identity.ProfileService;
import dk.evtelor.ssp.identity.ScrambleMode;
import dk.evtelor.ssp.identity.SkinApplier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.util.RayTraceResult;

/**
 * Identity laundering. Remembers every player's real identity the moment they
 * connect and, on demand, swaps it for another identity's name and/or skin.
 *
 * Disguises come from a manual scramble, a saved disguise, or the global
 * scramble mode; the latter two are reapplied on every login.
 */
public final class IdentityModule implements Listener {

    private final SSP plugin;
    private final ProfileService profiles;
    private final SkinApplier applier;

    /** Each player's real identity, exactly as it stands before anything is
     *  changed - captured at login. */
    private final Map<UUID, Profile> originals = new HashMap<>();
    /** The identity each disguised player is currently wearing. */
    private final Map<UUID, Profile> active = new HashMap<>();

    public IdentityModule(SSP plugin) {
        this.plugin = plugin;
        this.profiles = new ProfileService(plugin);
        this.applier = new SkinApplier(plugin);
    }

    public void start() {
        profiles.start();
    }

    // --- state queries -----------------------------------------------------

    /** Plugs in the viewer-visibility rule; see {@link SkinApplier}. */
    public void setViewerFilter(Predicate<Player> filter) {
        applier.setViewerFilter(filter);
    }

    /** Which identity source the profile lookups go to. */
    public String sourceId() {
        return profiles.sourceId();
    }

    /** Whether applying a disguise also refreshes the wearer's own view. */
    public boolean wearerSeesOwnSkin() {
        return applier.refreshesWearerView();
    }

    /** True once the buffer holds at least one fetched identity. */
    public boolean hasIdentities() {
        return profiles.isReady();
    }

    public List<String> diagnose(Player player) {
        return applier.diagnose(player);
    }

    /** One-line description of buffer health, for /ssp status. */
    public String bufferState() {
        String error = profiles.lastError();
        // Example: 5 ready and 2 remaining gives "5 ready, 2 pending". The pending part is left
        // out at zero, and the error part appears only when an error was recorded.
        return profiles.size() + " ready"
                + (profiles.remaining() > 0 ? ", " + profiles.remaining() + " pending" : "")
                + (error == null ? "" : " - last error: " + error);
    }

    /** True while {@code id} is currently wearing a fabricated identity. */
    public boolean isDisguised(UUID id) {
        return active.containsKey(id);
    }

    /** The fake identity currently assigned to a player, or null. */
    public Profile activeDisguise(UUID id) {
        return active.get(id);
    }

    /**
     * The identity a player holds for real, regardless of any current
     * disguise. Falls back to a fresh snapshot of the player if none was
     * recorded.
     */
    public Profile realIdentity(Player player) {
        Profile original = originals.get(player.getUniqueId());
        // The fallback snapshot is not stored, so each later call takes a new one.
        return original != null ? original : applier.snapshot(player);
    }

    // --- scramble / revert -------------------------------------------------

    /**
     * Hands {@code player} a fresh identity from the buffer.
     *
     * @return false when no identity is available yet (the buffer is empty or
     *         still filling), or the mode is null or NONE.
     */
    public boolean scramble(Player player, ScrambleMode mode) {
        if (mode == null || mode == ScrambleMode.NONE) {
            return false;
        }
        // The polled identity is not put back if applying it fails below.
        Profile fake = profiles.poll();
        if (fake == null) {
            return false;
        }
        // SELF_TOO makes the wearer see the change as well.
        return applyProfile(player, fake, mode, SkinApplier.Refresh.SELF_TOO);
    }

    /**
     * Paints a known identity onto a player, refreshing it for other viewers.
     */
    public boolean applyProfile(Player player, Profile fake, ScrambleMode mode) {
        // This overload refreshes other viewers only.
        return applyProfile(player, fake, mode, SkinApplier.Refresh.OTHERS);
    }

    /**
     * Resolves a username and disguises {@code target} as it.
     *
     * The lookup is blocking, so it runs on a worker thread and {@code outcome}
     * comes back on the main thread with the profile used, or null on failure.
     *
     * @param sourceName an account to impersonate
     */
    public void applyNamed(Player target, String sourceName, ScrambleMode mode,
            Consumer<Profile> outcome) {
        // The lookup runs off the main thread. The player is only touched inside the runTask
        // callback, back on the main thread.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            Profile resolved = profiles.resolve(sourceName);
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // The target may have left while the lookup ran. outcome then gets null, just as
                // when the name does not resolve.
                if (resolved == null || !target.isOnline()) {
                    outcome.accept(null);
                    return;
                }
                outcome.accept(applyProfile(target, resolved, mode, SkinApplier.Refresh.SELF_TOO)
                        ? resolved : null);
            });
        });
    }

    /**
     * Paints a profile onto {@code target}.
     *
     * @param refresh who to push the new identity at immediately; SELF_TOO
     *                refreshes the wearer's own view too, NONE is used at
     *                login.
     */
    public boolean applyProfile(Player player, Profile fake, ScrambleMode mode,
            SkinApplier.Refresh refresh) {
        UUID id = player.getUniqueId();
        // First disguise of this session: remember what we really are.
        originals.computeIfAbsent(id, ignored -> applier.snapshot(player));

        // Each part is used only when the mode asks for it and the fake carries it. For example, a
        // name-only mode with a nameless fake leaves nothing to apply, and the method returns
        // false.
        String name = mode.affectsName() && fake.name() != null ? fake.name() : null;
        String value = mode.affectsSkin() && fake.hasSkin() ? fake.value() : null;
        if (name == null && value == null) {
            return false;
        }

        boolean applied = applier.apply(player, name, value, fake.signature(), refresh);
        if (applied) {
            Profile previous = active.get(id);
            // The recorded disguise merges layers. A part not changed now keeps the previous
            // disguise's part, or else the player's current name or an empty skin value; the
            // signature goes with the skin value it signs. Example:
            // a skin-only change on an undisguised player records their current name with the new
            // skin.
            active.put(id, new Profile(
                    fake.uuid(),
                    name != null ? name : (previous != null ? previous.name() : player.getName()),
                    value != null ? value : (previous != null ? previous.value() : ""),
                    value != null ? fake.signature() : (previous != null ? previous.signature() : "")));
        }
        return applied;
    }

    /**
     * Restores the player's identity - true account name and true skin - and
     * shows it to everyone.
     *
     * @return true if the player was actually disguised beforehand.
     */
    public boolean revert(Player player) {
        Profile original = originals.get(player.getUniqueId());
        // The active entry is removed before the original is checked, so even a failed revert
        // clears the disguise record.
        boolean wasDisguised = active.remove(player.getUniqueId()) != null;
        if (original == null) {
            plugin.getLogger().warning("No true identity recorded for " + player.getName()
                    + "; cannot revert. This should not happen - it is captured at login.");
            return false;
        }
        applier.restore(player, original);
        plugin.getLogger().info("Reverted " + player.getName() + " to "
                + original.name() + (original.hasSkin() ? " with their real skin." : " (no skin was recorded to restore)."));
        // Returns false for a player who was not disguised, even though restore still ran.
        return wasDisguised;
    }

    /** Logged when an automatic rule disguises {@code player} at login. */
    private void explain(Player player, Profile as, String reason) {
        Profile real = originals.get(player.getUniqueId());
        plugin.getLogger().info("Disguised " + (real != null ? real.name() : player.getUniqueId())
                + " as " + as.name() + " (" + reason + ").");
    }

    public String trueNameOf(Player player) {
        Profile original = originals.get(player.getUniqueId());
        // Falls back to the name the player reports now when no real name was recorded.
        return original != null && original.name() != null ? original.name() : player.getName();
    }

    /** Reverts every online player. Used on disable and when global mode is turned off. */
    public int revertAll() {
        int count = 0;
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Only players who were disguised are counted. restore runs for everyone with a
            // recorded original.
            if (revert(player)) {
                count++;
            }
        }
        return count;
    }

    // --- global mode --------------------------------------------------------

    /**
     * Turns global scrambling on and disguises everyone currently on the
     * server. Every future login is disguised automatically as well.
     * Bypassed players are left exactly as they are.
     *
     * @return the number of players disguised right now (may be 0 if the
     *         identity buffer is still filling).
     */
    public int enableGlobal(ScrambleMode mode) {
        // The mode is stored and saved first, so it applies to future logins even when nobody can
        // be disguised right now.
        plugin.store().setGlobalScramble(mode);
        plugin.store().save();
        int count = 0;
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (plugin.store().isScrambleBypassed(player.getUniqueId())) {
                continue;
            }
            // Each scramble draws one identity. Once the buffer runs dry, the remaining players
            // stay undisguised and are not retried here.
            if (scramble(player, mode)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Turns global scrambling off and reverts every online player. Saved
     * disguises stay stored and are reapplied at the next login.
     *
     * @return the number of players reverted.
     */
    public int disableGlobal() {
        // Saved disguises stay stored, but revertAll still removes them from online players until
        // their next login.
        plugin.store().setGlobalScramble(ScrambleMode.NONE);
        plugin.store().save();
        return revertAll();
    }

    // --- saved disguises -----------------------------------------------------

    /**
     * Pins the identity this player is wearing right now as one they keep.
     * It is reapplied at every login.
     *
     * @return false if the player is not currently carrying an identity.
     */
    public boolean saveDisguise(Player player) {
        Profile current = active.get(player.getUniqueId());
        if (current == null) {
            return false;
        }
        // The stored profile is the merged one from applyProfile, so it keeps the name and skin
        // from any earlier layered disguises.
        plugin.store().putSavedDisguise(player.getUniqueId(), current);
        plugin.store().save();
        return true;
    }

    // --- targeting -------------------------------------------------------------

    /**
     * The player an operator is looking at, or null when they are not looking
     * at anyone within 48 blocks. Never returns the operator themselves.
     */
    public Player targetOf(Player operator) {
        try {
            // The filter excludes the operator so the ray, which starts at their eyes, cannot
            // return them.
            RayTraceResult hit = operator.getWorld().rayTraceEntities(
                    operator.getEyeLocation(), operator.getEyeLocation().getDirection(),
                    48.0, entity -> entity instanceof Player && !entity.equals(operator));
            if (hit == null) {
                return null;
            }
            Entity entity = hit.getHitEntity();
            if (!(entity instanceof Player hitPlayer)) {
                return null;
            }
            return hitPlayer;
        } catch (Throwable ignored) {
            // A failed ray trace just means there is no target.
            return null;
        }
    }

    // --- lifecycle -------------------------------------------------------------

    /**
     * Records the player's true identity at login and applies a saved disguise
     * or the global scramble before the player has spawned for anyone.
     * Controlled by {@code identity.apply-at-login}.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onLogin(PlayerLoginEvent event) {
        // Refused logins are skipped, so nothing is recorded for players who never join.
        if (event.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            return;
        }
        // When this is off, nothing is recorded here. applyProfile and realIdentity then take the
        // snapshot when they first need it.
        if (!plugin.getConfig().getBoolean("identity.apply-at-login", true)) {
            return;
        }
        try {
            Player player = event.getPlayer();
            UUID id = player.getUniqueId();
            // The true identity is captured before any disguise is applied.
            originals.put(id, applier.snapshot(player));

            if (plugin.store().isScrambleBypassed(id)) {
                return; // bypassed: left exactly as they are
            }
            // A saved disguise takes precedence over the global scramble.
            Profile saved = plugin.store().getSavedDisguise(id);
            if (saved != null) {
                // BOTH restores name and skin whatever the global mode is. Refresh NONE is used
                // because the player has not spawned for anyone yet.
                if (applyProfile(player, saved, ScrambleMode.BOTH, SkinApplier.Refresh.NONE)) {
                    explain(player, saved, "saved disguise");
                }
                // Returns even when applying fails, so the global scramble is never used as a
                // fallback for a saved disguise at login.
                return;
            }
            ScrambleMode global = plugin.store().getGlobalScramble();
            if (global != ScrambleMode.NONE) {
                // If the buffer is empty here, the player is left for onJoin to try again.
                Profile fake = profiles.poll();
                if (fake != null && applyProfile(player, fake, global, SkinApplier.Refresh.NONE)) {
                    explain(player, fake, "global scramble is enabled - /ssp random disable turns it off");
                }
            }
        } catch (Throwable t) {
            // Must never break a login.
            plugin.getLogger().log(Level.WARNING, "Could not disguise at login; the player joins"
                    + " undisguised. Set identity.apply-at-login to false to stop trying.", t);
        }
    }

    /**
     * Replaces the join message of a disguised player with a plain one when it
     * contains their real name or a "formerly known as" rename notice.
     * Controlled by {@code identity.hide-rename-message}.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onJoinMessage(PlayerJoinEvent event) {
        if (!plugin.getConfig().getBoolean("identity.hide-rename-message", true)) {
            return;
        }
        Player player = event.getPlayer();
        String message = event.getJoinMessage();
        // onJoin runs at LOWEST, before this HIGH handler, so a disguise applied on join already
        // counts here.
        if (message == null || message.isEmpty() || !isDisguised(player.getUniqueId())) {
            return;
        }
        Profile real = originals.get(player.getUniqueId());
        boolean leaksRealName = real != null && real.name() != null
                && message.contains(real.name());
        if (leaksRealName || message.contains("formerly known as")) {
            // The replacement uses the name the player reports at this point.
            event.setJoinMessage(ChatColor.YELLOW + player.getName() + " joined the game");
        }
    }

    /**
     * Applies a saved disguise or the global scramble if the login hook did
     * not. If no identity is available yet, retries once three seconds later.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // The name is recorded on every join, before any of the early returns below.
        plugin.store().rememberName(id, player.getName());

        if (plugin.store().isScrambleBypassed(id) || isDisguised(id)) {
            return; // already disguised at login, or bypassed - leave them alone
        }
        Profile saved = plugin.store().getSavedDisguise(id);
        if (saved != null) {
            // This refreshes other viewers only, unlike the global path below, which goes through
            // scramble with SELF_TOO.
            applyProfile(player, saved, ScrambleMode.BOTH);
            return;
        }
        ScrambleMode global = plugin.store().getGlobalScramble();
        if (global == ScrambleMode.NONE) {
            return;
        }

        if (!scramble(player, global)) {
            // One retry after 60 ticks, three seconds at 20 ticks per second. Every condition is
            // checked again because the player may have left, been disguised or bypassed, or the
            // mode may have changed. The retry uses the mode current at that time.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline() && !isDisguised(id)
                        && plugin.store().getGlobalScramble() != ScrambleMode.NONE
                        && !plugin.store().isScrambleBypassed(id)) {
                    scramble(player, plugin.store().getGlobalScramble());
                }
            }, 60L);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Both maps forget the player, so the next login captures the real identity again.
        originals.remove(id);
        active.remove(id);
    }

    public void shutdown() {
        // Reverting must come before the maps are cleared, or revert would find no original to
        // restore.
        revertAll();
        profiles.stop();
        originals.clear();
        active.clear();
    }
}

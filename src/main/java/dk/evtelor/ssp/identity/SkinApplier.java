package dk.evtelor.ssp.identity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Swaps skin textures and, where the server allows it, the username portion of a
 * player's {@code com.mojang.authlib.GameProfile} - through SkinsRestorer, the Paper
 * profile API or plain reflection, so the plugin has no compile-time dependency on
 * authlib or on any one server implementation.
 */
public final class SkinApplier {

    private static final String GAME_PROFILE = "com.mojang.authlib.GameProfile";
    private static final String PROPERTY = "com.mojang.authlib.properties.Property";
    private static final String TEXTURES = "textures";

    private final Plugin plugin;

    /** Optional SkinsRestorer integration; preferred over raw profile editing. */
    private final SkinsRestorerBridge skinsRestorer;
    /** The CraftPlayer class may differ between servers; cache its profile accessor. */
    private final Map<Class<?>, Method> profileAccessors = new HashMap<>();

    /** Decides which viewers get the hide/show refresh; defaults to everyone. */
    private Predicate<Player> viewerFilter = viewer -> true;

    /** Null = untried; true/false = Paper path works / failed for this server. */
    private Boolean paperSupported;
    private int paperFailures;
    private boolean warnedNoProfile;
    private boolean warnedNoName;

    public SkinApplier(Plugin plugin) {
        this.plugin = plugin;
        this.skinsRestorer = new SkinsRestorerBridge(plugin);
    }

    /** Sets who the hide/show refresh is applied to. Null means everyone. */
    public void setViewerFilter(Predicate<Player> filter) {
        // Null restores the accept-everyone default.
        this.viewerFilter = filter == null ? viewer -> true : filter;
    }

    /** Whether this server exposes a reachable game profile for the given player. */
    public boolean isSupported(Player probe) {
        return gameProfile(probe) != null;
    }

    /**
     * Snapshots a player's current identity so it can be restored later, as plain
     * strings. Safe to call when the profile is unreachable: it falls back to the
     * Bukkit-visible facts.
     */
    public Profile snapshot(Player player) {
        Object profile = gameProfile(player);
        String name = player.getName();
        // Empty strings, not null, stand for missing textures.
        String value = "";
        String signature = "";
        if (profile != null) {
            String real = readName(profile);
            if (real != null) {
                name = real;
            }
            String[] textures = readTextures(profile);
            if (textures != null) {
                value = textures[0];
                signature = textures[1];
            }
        }
        // The id always comes from Bukkit, even when the profile was reachable.
        return new Profile(player.getUniqueId(), name, value, signature);
    }

    /** How far the view refresh after a change reaches. */
    public enum Refresh {
        /** Change the profile only; no refresh and no SkinsRestorer/Paper path. */
        NONE,
        /** Refresh everyone except the player themselves. */
        OTHERS,
        /** Refresh others, and the player too if self-refresh is enabled in the config. */
        SELF_TOO
    }

    /** Re-skins a player, refreshing the view of everyone except the player. */
    public boolean apply(Player player, String name, String value, String signature) {
        return apply(player, name, value, signature, Refresh.OTHERS);
    }

    /** Re-skins a player, choosing how far the tab-list refresh reaches. */
    public boolean apply(Player player, String name, String value, String signature,
                         Refresh refreshMode) {
        // SkinsRestorer first, then the Paper profile API.
        if (refreshMode != Refresh.NONE) {
            // Only tried when there is a skin value. This path returns without the hide/show
            // refresh below.
            if (value != null && skinsRestorer.applySkin(player, value, signature)) {
                if (name != null) {
                    writeNameOnly(player, name);
                }
                return true;
            }
            // Also reached with a null value, for a name-only change. In that case only the
            // profile name and cosmetic names are set.
            if (paperApply(player, name, value, signature)) {
                if (name != null) {
                    applyCosmeticName(player, name);
                }
                return true;
            }
        }
        // Fallback: edit the underlying profile reflectively (Craft* servers).
        Object profile = gameProfile(player);
        // The reflective path is taken directly for Refresh.NONE, and after both integrations
        // decline otherwise.
        if (profile == null) {
            if (!warnedNoProfile) {
                warnedNoProfile = true;
                plugin.getLogger().warning("Could not reach the player profile on this server"
                        + " build; the identity scrambler is limited to display names.");
            }
            // Best-effort cosmetic name so chat/tab still change.
            if (name != null) {
                applyCosmeticName(player, name);
                // Reports success even though only the display and list names changed.
                return true;
            }
            return false;
        }

        boolean changed = false;
        if (name != null) {
            // Record-based profiles go through replaceProfile, which swaps the object held by the
            // entity handle, so the reference held here no longer points at the live profile.
            if (writeName(player, profile, name)) {
                // A record-based profile is replaced wholesale; re-read it so the
                // texture write below lands on the live object, not a stale one.
                Object replaced = gameProfile(player);
                if (replaced != null) {
                    profile = replaced;
                }
            }
            // The cosmetic names change even when the profile name write failed, and changed is
            // set either way.
            applyCosmeticName(player, name);
            changed = true;
        }
        // A null signature is passed as "" so writeTextures never sees null.
        if (value != null
                && writeTextures(player, profile, value, signature == null ? "" : signature)) {
            changed = true;
        }

        // A view refresh only follows a real change, and never for Refresh.NONE.
        if (changed && refreshMode != Refresh.NONE) {
            refresh(player, refreshMode == Refresh.SELF_TOO);
        }
        return changed;
    }

    /**
     * Restores a previously snapshotted identity. A no-op for a null snapshot.
     */
    public void restore(Player player, Profile original) {
        if (original == null) {
            return;
        }
        // A missing skin is passed as "", which clears the textures rather than leaving them
        // untouched. This uses the OTHERS refresh.
        apply(player, original.name(), original.hasSkin() ? original.value() : "",
                original.signature());
        // The cosmetic fields follow the original name too.
        player.setDisplayName(original.name());
        player.setPlayerListName(original.name());
    }

    // --- Paper profile API ---------------------------------------------------

    /**
     * Spoofs the identity through {@code PlayerProfile#setProperty} /
     * {@code Player#setPlayerProfile}. Returns false (and disables the path for
     * the rest of the session) when the server does not expose it - every caller
     * then falls through to the reflective path.
     */
    private boolean paperApply(Player player, String name, String value, String signature) {
        // FALSE is sticky for the life of this applier. A thrown exception never sets it, so a
        // transient failure lets the next call try the Paper path again.
        if (Boolean.FALSE.equals(paperSupported)) {
            return false;
        }
        try {
            Object profile = player.getClass().getMethod("getPlayerProfile").invoke(player);
            if (profile == null) {
                return markPaperUnsupported("getPlayerProfile returned null");
            }
            if (value != null) {
                try {
                    // Drop the old textures first so the new property does not sit next to it.
                    // With an empty value nothing is added back, which leaves the skin cleared.
                    profile.getClass().getMethod("removeProperty", String.class)
                            .invoke(profile, TEXTURES);
                } catch (NoSuchMethodException ignored) {
                    // No removeProperty on this API; continue with setProperty.
                }
                if (!value.isEmpty()) {
                    Object property = newProfileProperty(player, value, signature);
                    if (property == null) {
                        return markPaperUnsupported("could not construct ProfileProperty");
                    }
                    // The parameter type is not on the compile classpath, so the setter is matched
                    // against the runtime class of the argument.
                    Method setProperty = findMethodAccepting(profile.getClass(), "setProperty",
                            property);
                    if (setProperty == null) {
                        return markPaperUnsupported("no setProperty(ProfileProperty)");
                    }
                    setProperty.invoke(profile, property);
                }
            }
            if (name != null) {
                try {
                    profile.getClass().getMethod("setName", String.class).invoke(profile, name);
                } catch (Throwable ignored) {
                    // Name stays at list/display granularity.
                }
            }
            Method setProfile = findMethodAccepting(player.getClass(), "setPlayerProfile",
                    profile);
            if (setProfile == null) {
                return markPaperUnsupported("no setPlayerProfile(PlayerProfile)");
            }
            setProfile.invoke(player, profile);

            // Set only on the first success, so the info line is logged once.
            if (paperSupported == null) {
                paperSupported = Boolean.TRUE;
                plugin.getLogger().info("Using the Paper profile API for identity changes.");
            }
            return true;
        } catch (Throwable t) {
            // Post-increment, so only the first three throws are logged (counts 0, 1 and 2). Later
            // ones fall back silently.
            if (paperFailures++ < 3) {
                plugin.getLogger().log(Level.WARNING,
                        "Paper profile API threw; using the fallback for now.", t);
            }
            return false;
        }
    }

    private boolean markPaperUnsupported(String reason) {
        // Only the first verdict sticks. Once the path has succeeded, a later structural failure
        // returns false for that call but does not disable it.
        if (paperSupported == null) {
            paperSupported = Boolean.FALSE;
            boolean isPaper;
            try {
                // Finding this class only changes the log wording: it tells a Paper server whose
                // profile API misbehaved apart from a server without that API.
                Class.forName("com.destroystokyo.paper.profile.ProfileProperty");
                isPaper = true;
            } catch (Throwable notPaper) {
                isPaper = false;
            }
            if (isPaper) {
                plugin.getLogger().warning("Paper profile API unavailable (" + reason
                        + "); falling back to direct profile editing.");
            } else {
                plugin.getLogger().info("Not a Paper server; editing the game profile"
                        + " directly. Disguised players will see their own skin change after a"
                        + " relog.");
            }
        }
        return false;
    }

    private Object newProfileProperty(Player player, String value, String signature) {
        try {
            // Resolved through the server's loader, which can see Paper classes the plugin's
            // loader may not.
            Class<?> cls = Class.forName("com.destroystokyo.paper.profile.ProfileProperty", true,
                    player.getClass().getClassLoader());
            return cls.getConstructor(String.class, String.class, String.class)
                    .newInstance(TEXTURES, value, signature == null ? "" : signature);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Method findMethodAccepting(Class<?> owner, String name, Object argument) {
        for (Method m : owner.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].isInstance(argument)) {
                // Lets a public method declared on a non-public implementation class still be
                // invoked.
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    // --- view refresh ---------------------------------------------------------

    /** Forces every viewer - except the player themselves - to re-render the player. */
    private void refresh(Player player) {
        refresh(player, false);
    }

    /**
     * @param allowSelfRefresh whether the player's own view may be refreshed too,
     *   if enabled in the config.
     */
    private void refresh(Player player, boolean allowSelfRefresh) {
        // A successful Paper re-apply skips both the self-refresh and the hide/show cycle.
        if (paperRefresh(player)) {
            return;
        }
        // The wearer's own view is refreshed by a world round-trip; strictly opt-in.
        if (allowSelfRefresh && plugin.getConfig().getBoolean("identity.self-refresh", false)) {
            selfRefresh(player);
        }

        for (Player viewer : plugin.getServer().getOnlinePlayers()) {
            // The wearer is never hidden from themselves. Only viewers passing the filter are
            // hidden.
            if (!viewer.equals(player) && viewerFilter.test(viewer)) {
                viewer.hidePlayer(plugin, player);
            }
        }
        // The filter and the wearer's online state are tested again when this runs, against
        // whoever is online then.
        Runnable reveal = () -> {
            for (Player onlineViewer : plugin.getServer().getOnlinePlayers()) {
                if (!onlineViewer.equals(player) && player.isOnline()
                        && viewerFilter.test(onlineViewer)) {
                    onlineViewer.showPlayer(plugin, player);
                }
            }
        };
        try {
            // Two ticks, about 100 ms at 20 ticks per second, so the hide and the show go out in
            // different ticks.
            plugin.getServer().getScheduler().runTaskLater(plugin, reveal, 2L);
        } catch (RuntimeException ex) {
            // Scheduling failed; reveal now.
            reveal.run();
        }
    }

    /**
     * Makes the wearer's own client re-read their profile by transferring them
     * through another world and straight back.
     */
    private void selfRefresh(Player player) {
        // Captured before the transfer so the return lands at the exact original location.
        Location origin = player.getLocation();
        World elsewhere = null;
        // The first world, in server order, that differs from the wearer's current one.
        for (World world : plugin.getServer().getWorlds()) {
            if (!world.equals(origin.getWorld())) {
                elsewhere = world;
                break;
            }
        }
        if (elsewhere == null) {
            return; // Single-world server: no transfer target.
        }
        World target = elsewhere;
        // Deferred to the next tick. The return teleport follows two ticks later, and both reset
        // fall distance so neither hop counts as a fall.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            try {
                player.teleport(target.getSpawnLocation());
                player.setFallDistance(0f);
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    if (player.isOnline()) {
                        player.teleport(origin);
                        player.setFallDistance(0f);
                    }
                }, 2L);
            } catch (Throwable t) {
                plugin.getLogger().warning("Self-refresh teleport failed: " + t);
            }
        });
    }

    /**
     * Re-applies the player's (now changed) profile through the Paper API, if present.
     */
    private boolean paperRefresh(Player player) {
        try {
            Method getter = player.getClass().getMethod("getPlayerProfile");
            Object profile = getter.invoke(player);
            if (profile == null) {
                return false;
            }
            // Re-sets the same profile object, which makes the server resend the edited profile.
            for (Method m : player.getClass().getMethods()) {
                if (m.getName().equals("setPlayerProfile") && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(profile)) {
                    m.invoke(player, profile);
                    return true;
                }
            }
            return false;
        } catch (Throwable e) {
            return false; // No Paper profile API on this server.
        }
    }

    // --- name write ------------------------------------------------------------

    /** Writes the name into the profile and cosmetic fields without touching textures. */
    private void writeNameOnly(Player player, String name) {
        Object profile = gameProfile(player);
        if (profile != null) {
            writeName(player, profile, name);
        }
        applyCosmeticName(player, name);
    }

    private void applyCosmeticName(Player player, String name) {
        try {
            player.setDisplayName(name);
            player.setPlayerListName(name);
        } catch (Throwable ignored) {
            // Never fatal.
        }
    }

    // --- reflection ---------------------------------------------------------

    /** Locates the authlib profile on the player reflectively. */
    private Object gameProfile(Player player) {
        try {
            // The cache is keyed by the runtime player class. A failed lookup is not cached, so
            // the search runs again on every call.
            Method accessor = profileAccessors.get(player.getClass());
            if (accessor == null) {
                accessor = findProfileAccessor(player.getClass());
                if (accessor == null) {
                    return findProfileByField(player);
                }
                profileAccessors.put(player.getClass(), accessor);
            }
            return accessor.invoke(player);
        } catch (Throwable ignored) {
            return findProfileByField(player);
        }
    }

    /** Any no-arg method returning a {@code GameProfile} - names vary between builds. */
    private Method findProfileAccessor(Class<?> craftPlayer) {
        // Matched by return-type name because authlib is not a compile-time dependency. The first
        // match on the most derived class wins.
        for (Class<?> c = craftPlayer; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getParameterCount() == 0 && GAME_PROFILE.equals(m.getReturnType().getName())) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    /** Last resort: read the GameProfile field off the entity handle. */
    private Object findProfileByField(Player player) {
        try {
            Method getHandle = player.getClass().getMethod("getHandle");
            getHandle.setAccessible(true);
            Object handle = getHandle.invoke(player);
            for (Class<?> c = handle.getClass(); c != null && c != Object.class;
                    c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // The first field of that type, walking up from the handle's class, is
                    // returned.
                    if (GAME_PROFILE.equals(f.getType().getName())) {
                        f.setAccessible(true);
                        return f.get(handle);
                    }
                }
            }
        } catch (Throwable ignored) {
            // No entity handle reachable either.
        }
        return null;
    }

    /**
     * GameProfile exposes its properties either through a bean getter or a bare
     * accessor depending on the authlib build, so both are tried.
     */
    private Object propertiesOf(Object profile) {
        return invokeAny(profile, "getProperties", "properties");
    }

    private String readName(Object profile) {
        Object value = invokeAny(profile, "getName", "name");
        return value == null ? null : value.toString();
    }

    private boolean writeName(Player player, Object profile, String name) {
        // Record fields are final, so the name cannot be set in place and the whole profile is
        // rebuilt instead.
        if (profile.getClass().isRecord()) {
            return replaceProfile(player, profile, name);
        }
        try {
            // The field carrying the name varies between builds, so search by role
            // instead of by a guessed internal name.
            Field field = null;
            // The first declared String field whose name contains "name" is taken. Locale.ROOT
            // keeps the lowercasing independent of the server's default locale. If no field
            // matches, this returns false without a warning.
            for (Field f : profile.getClass().getDeclaredFields()) {
                if (f.getType() == String.class
                        && f.getName().toLowerCase(Locale.ROOT).contains("name")) {
                    field = f;
                    break;
                }
            }
            if (field == null) {
                return false;
            }
            field.setAccessible(true);
            field.set(profile, name);
            return true;
        } catch (Throwable t) {
            if (!warnedNoName) {
                warnedNoName = true;
                plugin.getLogger().log(Level.WARNING,
                        "Username swapping is unavailable on this server build; chat and tab names"
                                + " will still change but the nametag will not.",
                        t);
            }
            return false;
        }
    }

    /**
     * Swaps the whole GameProfile for a freshly constructed one carrying the same
     * id and properties but a new name, then re-points the entity handle. Used for
     * record-based profiles.
     */
    private boolean replaceProfile(Player player, Object profile, String name) {
        try {
            Object id = invokeAny(profile, "getId", "id");
            Object properties = propertiesOf(profile);

            Object replacement = null;
            // Prefer a (id, name, properties) constructor; otherwise (id, name) and
            // copy the properties over.
            for (Constructor<?> c : profile.getClass().getConstructors()) {
                // The first public constructor with three parameters is taken and given (id, name,
                // properties). If the types do not fit it throws, and that ends in the warning
                // below.
                if (c.getParameterCount() == 3) {
                    replacement = c.newInstance(id, name, properties);
                    break;
                }
            }
            if (replacement == null) {
                for (Constructor<?> c : profile.getClass().getConstructors()) {
                    if (c.getParameterCount() == 2) {
                        replacement = c.newInstance(id, name);
                        // With the two-argument form, the old properties are copied into the new
                        // profile's own map, when both maps exist and expose putAll.
                        Object fresh = propertiesOf(replacement);
                        Method putAll = fresh == null ? null
                                : findMethod(fresh.getClass(), "putAll", 1);
                        if (putAll != null && properties != null) {
                            putAll.invoke(fresh, properties);
                        }
                        break;
                    }
                }
            }
            if (replacement == null) {
                return warnNoName("no usable GameProfile constructor");
            }

            Method getHandle = player.getClass().getMethod("getHandle");
            getHandle.setAccessible(true);
            Object handle = getHandle.invoke(player);
            for (Class<?> c = handle.getClass(); c != null && c != Object.class;
                    c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (GAME_PROFILE.equals(f.getType().getName())) {
                        f.setAccessible(true);
                        // The first GameProfile-typed field found, walking up from the handle's
                        // class, receives the replacement.
                        f.set(handle, replacement);
                        return true;
                    }
                }
            }
            return warnNoName("no GameProfile field on " + handle.getClass().getName());
        } catch (Throwable t) {
            return warnNoName(t.getClass().getSimpleName()
                    + (t.getMessage() == null ? "" : ": " + t.getMessage()));
        }
    }

    /** Logs the username-swap failure once. */
    private boolean warnNoName(String reason) {
        // A single flag shared with writeName, so only one username warning is logged per applier.
        if (!warnedNoName) {
            warnedNoName = true;
            plugin.getLogger().warning("Could not change the username on this server build ("
                    + reason + "). Chat and tab names still change; the nametag above the head"
                    + " will not. Skins are unaffected.");
        }
        return false;
    }

    private String[] readTextures(Object profile) {
        try {
            Object properties = propertiesOf(profile);
            if (properties == null) {
                // Caught below, so a profile without a properties accessor reads as having no
                // textures.
                throw new NoSuchMethodException("neither getProperties() nor properties()"
                        + " on " + profile.getClass().getName());
            }
            Method get = findMethod(properties.getClass(), "get", 1);
            if (get == null) {
                return null;
            }
            Object collection = get.invoke(properties, TEXTURES);
            if (!(collection instanceof Iterable<?> iterable)) {
                return null;
            }
            // The first property with a non-null value wins. A null signature is returned as "".
            for (Object property : iterable) {
                String value = invokeString(property, "value", "getValue");
                String signature = invokeString(property, "signature", "getSignature");
                if (value != null) {
                    return new String[] {value, signature == null ? "" : signature};
                }
            }
        } catch (Throwable ignored) {
            // No readable textures; treat as unset.
        }
        return null;
    }

    private boolean writeTextures(Player player, Object profile, String value, String signature) {
        try {
            Object properties = propertiesOf(profile);
            if (properties == null) {
                throw new NoSuchMethodException("neither getProperties() nor properties()"
                        + " on " + profile.getClass().getName());
            }
            Object property = null;
            // An empty value means clear: property stays null, and only the textures entries are
            // removed.
            if (!value.isEmpty()) {
                property = newProperty(player, value, signature);
                if (property == null) {
                    plugin.getLogger().warning("Could not construct an authlib Property;"
                            + " com.mojang.authlib.properties.Property is not reachable from"
                            + " this plugin.");
                    return false;
                }
            }

            // Prefer replacing the whole backing map; an empty value clears the textures.
            Object replacement = buildPropertyMap(player, properties, property);
            if (replacement != null) {
                if (overwriteBackingMap(properties, replacement)) {
                    return true;
                }
            }
            // Fallback: mutate the map in place.
            Method removeAll = findMethod(properties.getClass(), "removeAll", 1);
            if (removeAll != null) {
                removeAll.invoke(properties, TEXTURES);
            }
            if (property == null) {
                return true; // Cleared, nothing to put back.
            }
            Method put = findMethod(properties.getClass(), "put", 2);
            if (put == null) {
                return false;
            }
            put.invoke(properties, TEXTURES, property);
            return true;
        } catch (Throwable t) {
            plugin.getLogger().log(Level.WARNING, "Could not write skin textures on this server"
                    + " build.", t);
            return false;
        }
    }

    /**
     * Builds a fresh Guava LinkedHashMultimap, resolved through the server's class
     * loader, carrying every non-textures entry of the original plus the supplied
     * textures property (or none, to clear).
     */
    private Object buildPropertyMap(Player player, Object properties, Object property) {
        try {
            // Loaded through the server's loader so the multimap is an instance of the server's
            // own field type. overwriteBackingMap only accepts fields whose type passes isInstance
            // on it.
            Class<?> impl = loadServerClass("com.google.common.collect.LinkedHashMultimap",
                    player);
            if (impl == null) {
                return null;
            }
            Object replacement = impl.getMethod("create").invoke(null);
            Method put = findMethod(replacement.getClass(), "put", 2);
            if (put == null) {
                return null;
            }
            Method entries = findMethod(properties.getClass(), "entries", 0);
            if (entries != null) {
                Object existing = entries.invoke(properties);
                if (existing instanceof Iterable<?> iterable) {
                    for (Object raw : iterable) {
                        if (raw instanceof Map.Entry<?, ?> entry
                                && !TEXTURES.equals(entry.getKey())) {
                            put.invoke(replacement, entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
            if (property != null) {
                put.invoke(replacement, TEXTURES, property);
            }
            return replacement;
        } catch (Throwable ignored) {
            // Caller falls back to in-place mutation.
            return null;
        }
    }

    /**
     * Points the property map at the replacement by overwriting a non-static field
     * that can hold it: a field named {@code properties} first, then any field of a
     * compatible type.
     */
    static boolean overwriteBackingMap(Object properties, Object replacement) {
        // Two passes: the first only takes a field named properties, the second takes any field
        // whose type fits. Static fields are never touched, and a field that refuses the write
        // moves on to the next candidate.
        for (int pass = 0; pass < 2; pass++) {
            for (Class<?> c = properties.getClass(); c != null && c != Object.class;
                    c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())
                            || !f.getType().isInstance(replacement)) {
                        continue;
                    }
                    // First pass wants the field by name; second takes any holder
                    // of the right type.
                    if (pass == 0 && !f.getName().equals("properties")) {
                        continue;
                    }
                    try {
                        f.setAccessible(true);
                        f.set(properties, replacement);
                        return true;
                    } catch (Throwable ignored) {
                        // Try the next candidate.
                    }
                }
            }
        }
        return false;
    }

    private Object newProperty(Player player, String value, String signature) {
        try {
            Class<?> cls = loadServerClass(PROPERTY, player);
            if (cls == null) {
                return null;
            }
            // A signed value needs the three-argument constructor. An unsigned one tries the
            // two-argument form, then the three-argument form with a null signature.
            if (signature != null && !signature.isEmpty()) {
                Constructor<?> three = cls.getConstructor(String.class, String.class, String.class);
                return three.newInstance(TEXTURES, value, signature);
            }
            try {
                Constructor<?> two = cls.getConstructor(String.class, String.class);
                return two.newInstance(TEXTURES, value);
            } catch (NoSuchMethodException ignored) {
                // Only the 3-arg (signature) constructor is available.
                Constructor<?> three = cls.getConstructor(String.class, String.class, String.class);
                return three.newInstance(TEXTURES, value, null);
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Resolves a class through the player's (server's) class loader, falling back
     * to the plugin's own loader.
     */
    private static Class<?> loadServerClass(String className, Player player) {
        try {
            // The server's loader comes first; the plugin's own loader is used only when that
            // throws.
            return Class.forName(className, true, player.getClass().getClassLoader());
        } catch (Throwable viaServer) {
            try {
                return Class.forName(className);
            } catch (Throwable viaPlugin) {
                return null;
            }
        }
    }

    /** Finds a public method by name and parameter count, walking up the class hierarchy. */
    private static Method findMethod(Class<?> owner, String name, int params) {
        // Picks the first match on name and parameter count; overloads with the same count are not
        // told apart.
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            for (Method m : c.getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == params) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    /** Tries each no-arg accessor until one resolves. */
    private static Object invokeAny(Object target, String... candidates) {
        for (String name : candidates) {
            try {
                // Only public no-arg methods are found. A candidate that resolves but returns null
                // ends the search with null, without trying the rest.
                Method m = target.getClass().getMethod(name);
                m.setAccessible(true);
                return m.invoke(target);
            } catch (Throwable ignored) {
                // Try the next spelling.
            }
        }
        return null;
    }

    /** Like {@link #invokeAny} but shaped for the accessors read back as Strings. */
    private static String invokeString(Object target, String... candidates) {
        Object value = invokeAny(target, candidates);
        return value == null ? null : value.toString();
    }

    /** The first eight characters of the id. */
    public static String describe(UUID id) {
        // A UUID string is always 36 characters, so this is the first hex group. For example,
        // 123e4567-e89b-12d3-a456-426614174000 gives 123e4567.
        return id.toString().substring(0, 8);
    }

    /**
     * Returns a human-readable map of the discovered authlib members so server
     * compatibility can be diagnosed at a glance.
     */
    public List<String> diagnose(Player player) {
        List<String> out = new ArrayList<>();
        out.add("server: " + plugin.getServer().getName() + " / "
                + plugin.getServer().getBukkitVersion());
        out.add("player class: " + player.getClass().getName());
        out.add("ACTIVE BACKEND: " + activeBackend());
        out.add("SkinsRestorer: " + skinsRestorer.describe());
        Object profile = null;
        try {
            profile = player.getClass().getMethod("getPlayerProfile").invoke(player);
            out.add("getPlayerProfile(): " + (profile == null ? "returned null"
                    : profile.getClass().getName()));
        } catch (Throwable t) {
            out.add("getPlayerProfile(): FAILED - " + brief(t));
        }
        if (profile != null) {
            out.add("  removeProperty(String): "
                    + hasMethod(profile.getClass(), "removeProperty", 1));
            out.add("  setProperty(1 arg): " + hasMethod(profile.getClass(), "setProperty", 1));
            out.add("  setName(String): " + hasMethod(profile.getClass(), "setName", 1));
            out.add("  setPlayerProfile accepts it: "
                    + (findMethodAccepting(player.getClass(), "setPlayerProfile", profile) != null));
        }
        out.add("ProfileProperty type: " + probeClass("com.destroystokyo.paper.profile.ProfileProperty",
                player));
        Object gp = gameProfile(player);
        if (gp == null) {
            out.add("GameProfile: NOT REACHABLE");
        } else {
            out.add("GameProfile: " + gp.getClass().getName()
                    + (gp.getClass().isRecord() ? " (record)" : " (class)"));
            out.add("  profile name: " + readName(gp));
            String[] textures = readTextures(gp);
            if (textures == null) {
                out.add("  LIVE textures: none set");
            } else {
                // Shows at most the first 20 characters of the value. signed is true when the
                // signature is non-empty.
                out.add("  LIVE textures: " + textures[0].substring(0,
                        Math.min(20, textures[0].length())) + "... signed=" + !textures[1].isEmpty());
                try {
                    // The textures value is Base64-encoded JSON. Up to 100 characters from the
                    // "url" key onward are shown, with whitespace runs collapsed.
                    String json = new String(Base64.getDecoder().decode(textures[0]),
                            StandardCharsets.UTF_8);
                    int at = json.indexOf("\"url\"");
                    out.add("  LIVE skin url: " + (at < 0 ? "unparsed"
                            : json.substring(at, Math.min(at + 100, json.length()))
                                    .replaceAll("\\s+", " ")));
                } catch (Throwable ignored) {
                    out.add("  LIVE skin url: could not decode");
                }
            }
            // Report which properties accessor resolved on this build.
            String via = (invokeAny(gp, "getProperties") != null) ? "getProperties()"
                    : (invokeAny(gp, "properties") != null) ? "properties()" : "NEITHER";
            out.add("  properties via: " + via);
            Object props = propertiesOf(gp);
            if (props != null) {
                out.add("  PropertyMap: " + props.getClass().getName());
                out.add("    put(2 args): " + (findMethod(props.getClass(), "put", 2) != null));
                out.add("    removeAll(1 arg): "
                        + (findMethod(props.getClass(), "removeAll", 1) != null));
            }
        }
        out.add("authlib Property type: " + probeClass(PROPERTY, player));
        out.add("paper path: " + (paperSupported == null ? "untried"
                : paperSupported ? "IN USE" : "disabled after " + paperFailures + " failure(s)"));
        return out;
    }

    /** The mechanism swaps currently go through, for a human-readable summary. */
    private String activeBackend() {
        if (skinsRestorer.isUsable()) {
            return "skinsrestorer (own view refreshes without relog)";
        }
        if (Boolean.TRUE.equals(paperSupported)) {
            return "paper profile API (own view refreshes without relog)";
        }
        return "reflection (others see it immediately; wearer needs a relog)";
    }

    /** Whether the wearer's own view refreshes without a re-join on this server. */
    public boolean refreshesWearerView() {
        // paperSupported turns TRUE only after a successful paperApply, so this is false before
        // the first swap on a server without SkinsRestorer.
        return skinsRestorer.isUsable() || Boolean.TRUE.equals(paperSupported);
    }

    private static boolean hasMethod(Class<?> owner, String name, int params) {
        for (Method m : owner.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == params) {
                return true;
            }
        }
        return false;
    }

    /** Whether a class resolves through the server's loader, the plugin's, or neither. */
    private static String probeClass(String className, Player player) {
        boolean viaServer;
        try {
            // Loaded with initialize=false so probing never runs the class's static initialiser.
            Class.forName(className, false, player.getClass().getClassLoader());
            viaServer = true;
        } catch (Throwable t) {
            viaServer = false;
        }
        boolean viaPlugin;
        try {
            Class.forName(className);
            viaPlugin = true;
        } catch (Throwable t) {
            viaPlugin = false;
        }
        if (!viaServer && !viaPlugin) {
            return "NOT LOADABLE by either loader";
        }
        return "server CL=" + viaServer + ", plugin CL=" + viaPlugin;
    }

    private static String brief(Throwable t) {
        return t.getClass().getSimpleName()
                + (t.getMessage() == null ? "" : ": " + t.getMessage());
    }
}

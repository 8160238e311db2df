/*
 * Keeps the plugin's persistent state in memory and writes it to data.yml. load replaces each
 * in-memory collection with what the file holds, skips malformed entries and drops expired bans
 * and timeouts. Each mutator that changes something calls touch. save writes a complete new
 * document, and flush calls save only while the dirty flag is set. Ban and timeout entries store
 * absolute expiry times. Reading them through remaining() removes an entry once it has expired.
 */
package dk.evtelor.ssp.data;

import dk.evtelor.ssp.identity.Profile;
import dk.evtelor.ssp.identity.ScrambleMode;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Holds the plugin's persisted state in concurrent in-memory sets and maps, and serialises them
 * to one {@code data.yml} file in the plugin data folder. Every mutator marks the store dirty;
 * {@link #flush()} writes only when something changed.
 */
public final class Store {

    private final Plugin plugin;
    private final File file;
    private YamlConfiguration yaml;
    /**
     * Set by touch and by a failed save, cleared by load and at the start of save; flush reads it.
     */
    private volatile boolean dirty;

    // ---- chat ----
    private volatile boolean chatEnabled = true;
    /**
     * The sets and maps are concurrent collections, and the plain flags are volatile.
     */
    private final Set<UUID> chatWhitelist = ConcurrentHashMap.newKeySet();

    // ---- signs ----
    private volatile boolean signEnabled = true;
    private final Set<UUID> signBypass = ConcurrentHashMap.newKeySet();

    // ---- identity ----
    private volatile ScrambleMode globalScramble = ScrambleMode.NONE;
    private final Set<UUID> scrambleBypass = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by the owning player's UUID; the Profile carries its own UUID, which is a different
     * value.
     */
    private final Map<UUID, Profile> savedDisguises = new ConcurrentHashMap<>();

    // ---- protection ----
    private final Set<UUID> plotArmor = ConcurrentHashMap.newKeySet();

    // ---- moderation ----
    private final Map<UUID, Long> bans = new ConcurrentHashMap<>();
    /**
     * Both maps hold absolute expiry times in epoch milliseconds, compared against
     * System.currentTimeMillis.
     */
    private final Map<UUID, Long> timeouts = new ConcurrentHashMap<>();

    // ---- name cache ----
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();

    public Store(Plugin plugin) {
        this.plugin = plugin;
        // The file lives in the plugin's data folder, which save creates if it is missing.
        this.file = new File(plugin.getDataFolder(), "data.yml");
    }

    /** Load the file into the in-memory structures, replacing whatever is currently held. */
    public void load() {
        // Bukkit's loadConfiguration yields an empty configuration for a missing file, so every
        // read below then takes its default.
        yaml = YamlConfiguration.loadConfiguration(file);

        chatEnabled = yaml.getBoolean("chat.enabled", true);
        readUuids(chatWhitelist, "chat.whitelist");

        signEnabled = yaml.getBoolean("sign.enabled", true);
        readUuids(signBypass, "sign.bypass");

        ScrambleMode parsed = ScrambleMode.parse(yaml.getString("random.global", "none"));
        // A value that parse rejects with null becomes NONE, the same as a missing key.
        globalScramble = parsed == null ? ScrambleMode.NONE : parsed;
        readUuids(scrambleBypass, "random.bypass");

        savedDisguises.clear();
        ConfigurationSection saved = yaml.getConfigurationSection("random.saved");
        if (saved != null) {
            for (String key : saved.getKeys(false)) {
                UUID owner = parseUuid(key);
                ConfigurationSection sec = saved.getConfigurationSection(key);
                if (owner == null || sec == null) {
                    continue;
                }
                // A missing or malformed profile uuid is replaced by a fresh random UUID on every
                // load; that UUID only reaches the file if a later save runs.
                UUID profileId = parseUuid(sec.getString("uuid", ""));
                String name = sec.getString("name");
                // An entry without a name is skipped entirely, while a missing value or signature
                // only defaults to an empty string.
                if (name == null) {
                    continue;
                }
                savedDisguises.put(owner, new Profile(
                        profileId == null ? UUID.randomUUID() : profileId,
                        name,
                        sec.getString("value", ""),
                        sec.getString("signature", "")));
            }
        }

        readUuids(plotArmor, "plotarmor");
        // The "immortal" list is read only when "plotarmor" gives no valid UUID; save writes only
        // "plotarmor", so the next save drops the old key.
        if (plotArmor.isEmpty()) {
            // Fall back to the legacy "immortal" key.
            readUuids(plotArmor, "immortal");
        }
        // An expiry that reads as 0 or lies in the past is loaded here and then removed by
        // purgeExpired below.
        readExpiries(bans, "bans");
        readExpiries(timeouts, "timeouts");

        knownNames.clear();
        ConfigurationSection names = yaml.getConfigurationSection("names");
        if (names != null) {
            for (String key : names.getKeys(false)) {
                UUID id = parseUuid(key);
                if (id != null) {
                    knownNames.put(id, names.getString(key));
                }
            }
        }

        purgeExpired();
        // dirty is reset after purgeExpired, so purging alone does not cause a write; expired
        // entries stay in the file until some other change is saved.
        this.dirty = false;
    }

    /** Write the in-memory structures to disk. */
    public void save() {
        // Each write starts from an empty document. Removed entries disappear from the file, and
        // any key this class does not write is not kept. dirty is cleared before the snapshot, so
        // a change made while it is built or written marks the store for the next flush.
        this.dirty = false;
        YamlConfiguration out = new YamlConfiguration();

        out.set("chat.enabled", chatEnabled);
        out.set("chat.whitelist", toStrings(chatWhitelist));

        out.set("sign.enabled", signEnabled);
        out.set("sign.bypass", toStrings(signBypass));

        // The mode is written as its lower-case enum name, the same form as the "none" default
        // that load falls back to.
        out.set("random.global", globalScramble.name().toLowerCase(Locale.ROOT));
        out.set("random.bypass", toStrings(scrambleBypass));
        // Each disguise becomes a nested section random.saved.<owner-uuid> with four string
        // fields, the layout that load reads back.
        for (Map.Entry<UUID, Profile> e : savedDisguises.entrySet()) {
            String base = "random.saved." + e.getKey();
            Profile p = e.getValue();
            out.set(base + ".uuid", p.uuid().toString());
            out.set(base + ".name", p.name());
            out.set(base + ".value", p.value());
            out.set(base + ".signature", p.signature());
        }

        out.set("plotarmor", toStrings(plotArmor));
        for (Map.Entry<UUID, Long> e : bans.entrySet()) {
            out.set("bans." + e.getKey(), e.getValue());
        }
        for (Map.Entry<UUID, Long> e : timeouts.entrySet()) {
            out.set("timeouts." + e.getKey(), e.getValue());
        }
        for (Map.Entry<UUID, String> e : knownNames.entrySet()) {
            out.set("names." + e.getKey(), e.getValue());
        }

        try {
            File parent = file.getParentFile();
            // A failed mkdirs only logs; out.save is still attempted, and an IOException from it
            // re-marks the store dirty in the catch below.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                plugin.getLogger().warning("Could not create " + parent + "; data.yml will not persist.");
            }
            out.save(file);
            // A failed save marks the store dirty again, so it is tried again on the next flush.
            // On failure, yaml is also left unchanged.
            this.yaml = out;
        } catch (IOException ex) {
            this.dirty = true;
            plugin.getLogger().log(Level.SEVERE, "Failed to write data.yml", ex);
        }
    }

    /** Mark the store as changed so the next flush persists it. */
    public void touch() {
        this.dirty = true;
    }

    /** Persist only if something changed since the last write. */
    public void flush() {
        // When nothing changed since the last load or save, no file is written.
        if (dirty) {
            save();
        }
    }

    // ====================================================================
    // Chat
    // ====================================================================

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public void setChatEnabled(boolean value) {
        this.chatEnabled = value;
        touch();
    }

    public boolean isChatWhitelisted(UUID id) {
        return chatWhitelist.contains(id);
    }

    public boolean addChatWhitelist(UUID id) {
        boolean added = chatWhitelist.add(id);
        if (added) {
            touch();
        }
        return added;
    }

    public boolean removeChatWhitelist(UUID id) {
        boolean removed = chatWhitelist.remove(id);
        if (removed) {
            touch();
        }
        return removed;
    }

    // ====================================================================
    // Signs
    // ====================================================================

    public boolean isSignEnabled() {
        return signEnabled;
    }

    public void setSignEnabled(boolean value) {
        this.signEnabled = value;
        touch();
    }

    public boolean isSignBypassed(UUID id) {
        return signBypass.contains(id);
    }

    public boolean addSignBypass(UUID id) {
        boolean added = signBypass.add(id);
        if (added) {
            touch();
        }
        return added;
    }

    public boolean removeSignBypass(UUID id) {
        boolean removed = signBypass.remove(id);
        if (removed) {
            touch();
        }
        return removed;
    }

    // ====================================================================
    // Identity
    // ====================================================================

    public ScrambleMode getGlobalScramble() {
        return globalScramble;
    }

    public void setGlobalScramble(ScrambleMode mode) {
        this.globalScramble = mode == null ? ScrambleMode.NONE : mode;
        touch();
    }

    public boolean isScrambleBypassed(UUID id) {
        return scrambleBypass.contains(id);
    }

    public boolean addScrambleBypass(UUID id) {
        boolean added = scrambleBypass.add(id);
        if (added) {
            touch();
        }
        return added;
    }

    /**
     * Flips membership: an add that succeeds means the id is now bypassed, otherwise the id is
     * removed. Both branches change the set, so touch is always called.
     */
    public boolean toggleScrambleBypass(UUID id) {
        boolean nowBypassed;
        if (scrambleBypass.add(id)) {
            nowBypassed = true;
        } else {
            scrambleBypass.remove(id);
            nowBypassed = false;
        }
        touch();
        return nowBypassed;
    }

    public Profile getSavedDisguise(UUID id) {
        return savedDisguises.get(id);
    }

    public void putSavedDisguise(UUID id, Profile profile) {
        savedDisguises.put(id, profile);
        touch();
    }

    public boolean clearSavedDisguise(UUID id) {
        boolean removed = savedDisguises.remove(id) != null;
        if (removed) {
            touch();
        }
        return removed;
    }

    // ====================================================================
    // Plot armor
    // ====================================================================

    public boolean hasPlotArmor(UUID id) {
        return plotArmor.contains(id);
    }

    /**
     * Adds when value is true and removes otherwise; touch is called only when the set actually
     * changed.
     */
    public void setPlotArmor(UUID id, boolean value) {
        boolean changed = value ? plotArmor.add(id) : plotArmor.remove(id);
        if (changed) {
            touch();
        }
    }

    // ====================================================================
    // Punishments
    // ====================================================================

    /** Remaining ban duration in ms, or 0 if the UUID is not banned right now. */
    public long banRemaining(UUID id) {
        return remaining(bans, id);
    }

    /**
     * Replaces any existing expiry for the id; until is an absolute epoch-millisecond time, not a
     * duration.
     */
    public void setBan(UUID id, long until) {
        bans.put(id, until);
        touch();
    }

    public boolean clearBan(UUID id) {
        boolean removed = bans.remove(id) != null;
        if (removed) {
            touch();
        }
        return removed;
    }

    public long timeoutRemaining(UUID id) {
        return remaining(timeouts, id);
    }

    public void setTimeout(UUID id, long until) {
        timeouts.put(id, until);
        touch();
    }

    public boolean clearTimeout(UUID id) {
        boolean removed = timeouts.remove(id) != null;
        if (removed) {
            touch();
        }
        return removed;
    }

    /**
     * Example: with until = now + 5000 this returns 5000. With until = now the difference is 0, so
     * the entry is removed, the store is touched and the method returns 0. Reading an expired
     * entry therefore also deletes it.
     */
    private long remaining(Map<UUID, Long> map, UUID id) {
        Long until = map.get(id);
        if (until == null) {
            return 0L;
        }
        long left = until - System.currentTimeMillis();
        if (left <= 0L) {
            map.remove(id);
            touch();
            return 0L;
        }
        return left;
    }

    /** Drop any expired bans and timeouts. */
    private void purgeExpired() {
        long now = System.currentTimeMillis();
        // Both removals must run, which is why the second uses |= rather than a short-circuit
        // operator.
        boolean changed = bans.values().removeIf(until -> until <= now);
        changed |= timeouts.values().removeIf(until -> until <= now);
        if (changed) {
            touch();
        }
    }

    // ====================================================================
    // Name cache
    // ====================================================================

    public void rememberName(UUID id, String name) {
        if (name == null) {
            return;
        }
        // The store is touched only when the name differs from the one held before; a first
        // sighting counts as a change because the previous value is null.
        String previous = knownNames.put(id, name);
        if (!name.equals(previous)) {
            touch();
        }
    }

    public String nameOf(UUID id) {
        // Returns the UUID's string form for an id whose name was never recorded.
        return knownNames.getOrDefault(id, id.toString());
    }

    // ====================================================================
    // Read-only views
    // ====================================================================

    public Set<UUID> chatWhitelistView() {
        // These views wrap the live sets, so they reflect later changes but reject writes.
        return Collections.unmodifiableSet(chatWhitelist);
    }

    public Set<UUID> signBypassView() {
        return Collections.unmodifiableSet(signBypass);
    }

    public Set<UUID> scrambleBypassView() {
        return Collections.unmodifiableSet(scrambleBypass);
    }

    public Set<UUID> plotArmorView() {
        return Collections.unmodifiableSet(plotArmor);
    }

    /** UUIDs with an active ban, computed live so expired entries never leak out. */
    public Set<UUID> bannedView() {
        return stillActive(bans);
    }

    public Set<UUID> timedOutView() {
        return stillActive(timeouts);
    }

    /**
     * Builds a snapshot copy. It keeps only expiries strictly after now, matching remaining(),
     * which treats 0 ms left as expired. Unlike remaining, it does not remove expired entries.
     */
    private Set<UUID> stillActive(Map<UUID, Long> map) {
        long now = System.currentTimeMillis();
        Set<UUID> active = new HashSet<>();
        for (Map.Entry<UUID, Long> entry : map.entrySet()) {
            if (entry.getValue() > now) {
                active.add(entry.getKey());
            }
        }
        return Collections.unmodifiableSet(active);
    }

    // ====================================================================
    // YAML helpers
    // ====================================================================

    private void readUuids(Set<UUID> target, String path) {
        // The target is cleared first, so a missing path leaves the set empty; malformed UUID
        // strings are skipped silently.
        target.clear();
        for (String raw : yaml.getStringList(path)) {
            UUID id = parseUuid(raw);
            if (id != null) {
                target.add(id);
            }
        }
    }

    private void readExpiries(Map<UUID, Long> target, String path) {
        target.clear();
        ConfigurationSection sec = yaml.getConfigurationSection(path);
        if (sec == null) {
            return;
        }
        for (String key : sec.getKeys(false)) {
            UUID id = parseUuid(key);
            if (id != null) {
                // Keys that are not valid UUIDs are skipped.
                target.put(id, sec.getLong(key));
            }
        }
    }

    private static List<String> toStrings(Set<UUID> ids) {
        return ids.stream().map(UUID::toString).collect(Collectors.toList());
    }

    /**
     * Null, empty or malformed input gives null rather than an exception, and every caller skips
     * null results.
     */
    private static UUID parseUuid(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}

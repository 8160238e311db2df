package dk.evtelor.ssp.identity;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps a capped cache of resolved identities keyed by account name, filled by a repeating
 * asynchronous task.
 */
public final class ProfileService {

    // Well-known accounts, used only if identity.name-pool is empty so that the pool
    // source works out of the box. Replace them with your own names in config.yml.
    private static final List<String> DEFAULT_POOL = List.of(
        "Notch", "jeb_", "Dinnerbone", "Grumm", "Technoblade", "Dream",
        "GeorgeNotFound", "Sapnap", "BadBoyHalo", "Skeppy", "CaptainSparklez",
        "Antfrost", "Awesamdude", "Punz", "Purpled", "HBomb94", "Ponk", "Callahan");

    private final Plugin plugin;
    private final Map<String, Profile> identities = new ConcurrentHashMap<>();
    private final Queue<String> pending = new ConcurrentLinkedQueue<>();

    /** Lowercased names that must never be mimicked. */
    private final Set<String> excluded = ConcurrentHashMap.newKeySet();

    private HttpClient http;

    private ProfileSource source;
    private MojangProfileSource mojang;

    private BukkitTask filler;

    /**
     * True when usernames are invented rather than taken from a fixed list.
     */
    private volatile boolean generated;

    /**
     * Why the most recent lookup failed, or {@code null}.
     */
    private volatile String lastError;

    /** How many lookups have failed - used to cap console spam. */
    private volatile int failures;
    private volatile boolean announced;

    public ProfileService(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Safe to call again on reload. stop() first cancels the old filler, so two fillers never run
     * at once.
     */
    public void start() {
        stop();
        this.identities.clear();
        this.pending.clear();
        this.lastError = null;
        this.failures = 0;
        this.announced = false;

        // Timeout is at least 2 seconds, 8 by default, and is used for both connecting and each
        // request.
        int timeoutSeconds = Math.max(2, this.plugin.getConfig().getInt("identity.request-timeout", 8));
        Duration timeout = Duration.ofSeconds(timeoutSeconds);

        this.http = HttpClient.newBuilder()
            .connectTimeout(timeout)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

        this.excluded.clear();
        for (String name : this.plugin.getConfig().getStringList("identity.exclude")) {
            if (name != null && !name.isBlank()) {
                this.excluded.add(name.trim().toLowerCase(Locale.ROOT));
            }
        }

        List<String> pool = new ArrayList<>(this.plugin.getConfig().getStringList("identity.name-pool"));
        pool.removeIf(name -> name == null || name.isBlank() || isExcluded(name));
        String configured = this.plugin.getConfig().getString("identity.source", "random");
        // Any source other than "pool" or "mojang" queues no pool names: unknown values invent
        // names, and "namemc" reads its pages, with the configured pool only as its fallback.
        this.generated = !"pool".equalsIgnoreCase(configured) && !"mojang".equalsIgnoreCase(configured);
        if (!this.generated) {
            if (pool.isEmpty()) {
                this.plugin.getLogger().warning(
                    "identity.name-pool is empty; falling back to the built-in pool. "
                        + "Add names to config.yml for more varied disguises.");
                // The built-in pool goes through the same exclusion filter as the configured one.
                pool = new ArrayList<>(DEFAULT_POOL);
                pool.removeIf(this::isExcluded);
            }
            Collections.shuffle(pool);
            this.pending.addAll(pool);
        }

        // The Mojang source always exists. It serves resolve() and is the fallback behind NameMC.
        this.mojang = new MojangProfileSource(this.http, pool, timeout);
        // Only "namemc" selects scraping. Every other value uses Mojang.
        this.source = switch (configured == null ? "random" : configured.toLowerCase(Locale.ROOT)) {
            case "namemc" -> new NameMcProfileSource(this.http, this.mojang, timeout);
            default -> this.mojang;
        };

        // First run after 20 ticks, then every 60 ticks, which is 1 s and 3 s at the standard 20
        // ticks per second. It runs off the main thread.
        this.filler = this.plugin.getServer().getScheduler().runTaskTimerAsynchronously(
            this.plugin, this::topUp, 20L, 60L);
    }

    public void stop() {
        if (this.filler != null) {
            this.filler.cancel();
            this.filler = null;
        }
    }

    /** @return any resolved identity, or {@code null} if none is available yet */
    public Profile poll() {
        if (this.identities.isEmpty()) {
            return null;
        }
        // Random rather than round-robin, so repeated calls do not walk the cache in order.
        List<Profile> snapshot = new ArrayList<>(this.identities.values());
        return snapshot.get(ThreadLocalRandom.current().nextInt(snapshot.size()));
    }

    public boolean isReady() {
        return !this.identities.isEmpty();
    }

    public int size() {
        return this.identities.size();
    }

    /** @return names not yet resolved - or, in generated mode, to reach the target */
    public int remaining() {
        // Generated mode has no queue, so it reports the gap to the target size, never below 0.
        return this.generated ? Math.max(0, targetSize() - this.identities.size()) : this.pending.size();
    }

    /** The last lookup failure reason, or {@code null}. */
    public String lastError() {
        return this.lastError;
    }

    public String sourceId() {
        // NameMC reports its own id. Otherwise the mode decides, since both modes use the Mojang
        // source.
        return this.source == null ? "none" : this.source instanceof NameMcProfileSource ? this.source.id()
            : (this.generated ? "random" : "pool");
    }

    /** Resolves one specific account. */
    public Profile resolve(String username) {
        return this.mojang == null ? null : this.mojang.resolve(username);
    }

    /**
     * Resolves a small batch of names per run, then waits for the next run.
     */
    private void topUp() {
        if (this.source == null) {
            return;
        }
        if (this.identities.size() >= targetSize()) {
            // The working set is capped, so once the pool is full there is no point
            // reading any more.
            announceOnce();
            return;
        }
        // NameMC mode fills from the trending pages rather than from invented names.
        if (this.source instanceof NameMcProfileSource namemc) {
            opportunistic(namemc);
            return;
        }
        // Generated names are mostly dead accounts, so resolution fails often.
        // A failure here costs one small request, so spend several per pass.
        int attempts = this.generated ? 4 : 2;
        // Stops early once the target is reached mid-pass.
        for (int i = 0; i < attempts && this.identities.size() < targetSize(); i++) {
            String name = this.generated ? nextGenerated() : this.pending.poll();
            if (name == null) {
                announceOnce();
                return;
            }
            // Lookups always go through Mojang, whatever source is configured.
            Profile profile = this.mojang.resolve(name);
            if (profile != null) {
                // A name can come back as a different account than we configured, so it gets
                // checked against the exclusion list here and not only before the lookup.
                if (!isExcluded(profile.name())) {
                    // A name already held is replaced by the newer lookup.
                    this.identities.put(profile.name(), profile);
                    this.lastError = null;
                }
            } else if (!this.generated) {
                // Configured names are re-queued to be retried on a later pass. Generated
                // names are not: most will never resolve.
                this.pending.offer(name);
                recordFailure(name);
                // A configured failure ends the pass, so a rate limit costs only one request every
                // 3 seconds.
                break;
            }
        }
    }

    /**
     * @return a generated name that is neither excluded nor already held, or {@code null} if
     *         none was found in a few tries
     */
    private String nextGenerated() {
        // Eight tries. A null result makes topUp treat the names as exhausted for this pass.
        for (int i = 0; i < 8; i++) {
            String candidate = RandomNameGenerator.next();
            if (!isExcluded(candidate) && !this.identities.containsKey(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private boolean isExcluded(String name) {
        // Trimmed and lowercased the same way as the entries in the exclusion set.
        return name != null && this.excluded.contains(name.trim().toLowerCase(Locale.ROOT));
    }

    private int targetSize() {
        // Read from config on every call, with a floor of 4.
        return Math.max(4, this.plugin.getConfig().getInt("identity.cache-size", 32));
    }

    private void announceOnce() {
        if (!this.announced) {
            this.announced = true;
            this.plugin.getLogger().info(
                "Identity pool ready: " + this.identities.size() + " profile(s) resolved and cached.");
        }
    }

    /**
     * Takes one identity from NameMC.
     */
    private void opportunistic(NameMcProfileSource namemc) {
        Profile profile = namemc.fetch();
        if (profile != null && profile.name() != null) {
            // putIfAbsent, so a scraped profile never replaces an identity already held.
            this.identities.putIfAbsent(profile.name(), profile);
        }
        // Say once, and plainly, that NameMC is not answering - otherwise the only sign
        // is a cache that never grows.
        if (namemc.shouldWarn()) {
            this.plugin.getLogger().warning(
                "NameMC is not answering (it has no public API and blocks automated reads). "
                    + "Identities are coming from Mojang lookups instead.");
        }
    }

    private void recordFailure(String name) {
        // Include why: "could not resolve" with no reason hides causes such as rate limiting.
        String reason = this.mojang.lastError();
        this.lastError = "could not resolve '" + name + "'" + (reason == null ? "" : " - " + reason);

        // Report the first few in full, then say once that we have stopped - a dead
        // pool or a rate limit otherwise floods the console.
        if (++this.failures <= 3) {
            this.plugin.getLogger().warning("Identity lookup failed: " + this.lastError
                + (this.failures == 3 ? " (further lookup failures will not be logged)" : ""));
        }
    }
}

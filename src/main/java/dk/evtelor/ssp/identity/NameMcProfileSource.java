package dk.evtelor.ssp.identity;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Harvests profile data from NameMC's trending skin pages.
 *
 * <p>
 * When NameMC does not answer we fall back to Mojang's official endpoints rather than failing.
 * Scraped skins are bare texture hashes, served as an unsigned {@code textures} property
 * (no {@code signature}).
 * <p>
 * Once the cache is filled, pages are only re-fetched occasionally, and after a failure the
 * source backs off for ten minutes, so we never hammer a source that is refusing us.
 */
public final class NameMcProfileSource implements ProfileSource {

    // Overridable with -Dssp.namemc, e.g. to point at a local stand-in.
    private static final String SITE = System.getProperty("ssp.namemc", "https://namemc.com");
    private static final String[] PAGES = {
        SITE + "/minecraft-skins/trending/daily",
        SITE + "/minecraft-skins/trending/weekly",
        SITE + "/minecraft-skins/trending/monthly",
    };
    /**
     * Hashes of 32 to 64 hex digits. They are lowercased when collected, so the same hash in two
     * cases is stored once.
     */
    private static final Pattern TEXTURE = Pattern.compile("/texture/([0-9a-fA-F]{32,64})");
    /**
     * Names are 3 to 16 letters, digits or underscores, optionally followed by a ".N" suffix. The
     * closing quote or slash stops a longer token from matching as a shorter name.
     */
    private static final Pattern PROFILE = Pattern.compile("/profile/([A-Za-z0-9_]{3,16})(?:\\.\\d+)?[\"/]");
    /**
     * 600000 ms, which is ten minutes.
     */
    private static final long COOLDOWN_MILLIS = 10 * 60 * 1000L;

    private final HttpClient http;
    private final MojangProfileSource fallback;
    private final Duration timeout;
    /**
     * Both caches last across calls and are replaced only by a refresh that found at least one
     * texture.
     */
    private final List<String> textureCache = new ArrayList<>();
    private final List<String> nameCache = new ArrayList<>();
    private final AtomicBoolean warned = new AtomicBoolean();

    private volatile long blockedUntil;

    public NameMcProfileSource(HttpClient http, MojangProfileSource fallback, Duration timeout) {
        this.http = http;
        this.fallback = fallback;
        this.timeout = timeout;
    }

    @Override
    public String id() {
        return "namemc";
    }

    @Override
    public Profile fetch() {
        // While backed off, NameMC is not contacted at all and the Mojang pool supplies the
        // identity.
        if (System.currentTimeMillis() < this.blockedUntil) {
            return this.fallback.fetch();
        }
        try {
            // A failed refresh still serves whatever the caches already hold.
            refreshCaches();
        } catch (Exception ignored) {
            backOff();
        }
        Profile scraped = fromCaches();
        if (scraped != null) {
            return scraped;
        }
        return this.fallback.fetch();
    }

    /**
     * True at most once, while NameMC is backed off after a failure.
     */
    public boolean shouldWarn() {
        // warned is never reset, so this is true at most once per instance, even across later
        // backoffs.
        return this.blockedUntil > 0 && this.warned.compareAndSet(false, true);
    }

    private Profile fromCaches() {
        if (this.textureCache.isEmpty()) {
            return null;
        }
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        String hash = this.textureCache.get(rng.nextInt(this.textureCache.size()));
        // Prefer a real account's id and name, resolved through Mojang, for the scraped texture.
        if (!this.nameCache.isEmpty()) {
            String name = this.nameCache.get(rng.nextInt(this.nameCache.size()));
            Profile resolved = this.fallback.resolve(name);
            if (resolved != null) {
                // The resolved account's own skin is dropped. The scraped texture goes out
                // unsigned, with an empty signature.
                return new Profile(resolved.uuid(), resolved.name(), unsigned(hash), "");
            }
        }
        // Fall back to an unsigned, textures-only profile.
        return new Profile(UUID.randomUUID(), null, unsigned(hash), "");
    }

    private void refreshCaches() throws Exception {
        // A warm cache is re-fetched with a 1 in 8 chance per call.
        if (!this.textureCache.isEmpty() && ThreadLocalRandom.current().nextInt(8) != 0) {
            return; // cache is warm; only re-fetch occasionally
        }
        String page = PAGES[ThreadLocalRandom.current().nextInt(PAGES.length)];
        String html = get(page);
        if (html == null) {
            backOff();
            return;
        }
        Set<String> textures = new LinkedHashSet<>();
        Matcher m = TEXTURE.matcher(html);
        // Each set is capped at 256 entries per page, keeping the first found in page order.
        while (m.find() && textures.size() < 256) {
            textures.add(m.group(1).toLowerCase(Locale.ROOT));
        }
        Set<String> names = new LinkedHashSet<>();
        Matcher n = PROFILE.matcher(html);
        while (n.find() && names.size() < 256) {
            names.add(n.group(1));
        }
        // A page with no textures counts as a failure and leaves the old caches untouched.
        if (textures.isEmpty()) {
            backOff();
            return;
        }
        this.textureCache.clear();
        this.textureCache.addAll(textures);
        // A successful read lifts any backoff.
        this.blockedUntil = 0;
        // If this page had no names, the previous names are kept.
        if (!names.isEmpty()) {
            this.nameCache.clear();
            this.nameCache.addAll(names);
        }
    }

    private void backOff() {
        this.blockedUntil = System.currentTimeMillis() + COOLDOWN_MILLIS;
    }

    private String get(String url) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
            .timeout(this.timeout)
            .header("User-Agent", "Mozilla/5.0 (compatible; SSP-Plugin)")
            .header("Accept", "text/html")
            .GET()
            .build();
        HttpResponse<String> response = this.http.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 gives null, which makes refreshCaches back off.
        return response.statusCode() == 200 ? response.body() : null;
    }

    /** Wraps a bare texture hash in an unsigned {@code textures} property value. */
    static String unsigned(String hash) {
        // Builds the minimal textures JSON, with only a SKIN url and no profile id or name. The
        // JSON is Base64-encoded as UTF-8.
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/" + hash + "\"}}}";
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}

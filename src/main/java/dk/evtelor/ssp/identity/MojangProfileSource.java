package dk.evtelor.ssp.identity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Resolves a username's account id and skin from the official Mojang endpoints, so the texture
 * {@code value} + {@code signature} arrive together.
 *
 * <p>{@link #resolve(String)} is public so a specific name can be looked up directly.
 */
public final class MojangProfileSource implements ProfileSource {

    // Overridable with -Dssp.mojang.lookup / -Dssp.mojang.session, e.g. to point at a local stand-in.
    private static final String LOOKUP = System.getProperty("ssp.mojang.lookup", "https://api.mojang.com/users/profiles/minecraft/");
    private static final String SESSION = System.getProperty("ssp.mojang.session", "https://sessionserver.mojang.com/session/minecraft/profile/");

    private final HttpClient http;
    private final List<String> namePool;
    private final Duration timeout;

    /** Why the most recent {@link #resolve(String)} failed, for the console. */
    private volatile String lastError;

    /**
     * The pool list is kept as passed, not copied, and fetch() draws from it on every call.
     */
    public MojangProfileSource(HttpClient http, List<String> namePool, Duration timeout) {
        this.http = http;
        this.namePool = namePool;
        this.timeout = timeout;
    }

    /** Why the most recent lookup failed, or {@code null} if it succeeded. */
    public String lastError() {
        return this.lastError;
    }

    @Override
    public String id() {
        return "mojang";
    }

    @Override
    public Profile fetch() {
        // An empty pool returns null here, because nextInt(0) would throw.
        if (this.namePool.isEmpty()) {
            return null;
        }
        String candidate = this.namePool.get(ThreadLocalRandom.current()
            .nextInt(this.namePool.size()));
        return resolve(candidate);
    }

    /**
     * @return the named account's id and signed skin, or {@code null} if it does not exist or could
     *         not be reached
     */
    public Profile resolve(String username) {
        try {
            // Cleared per call, so a stale reason from an earlier attempt is never reported.
            this.lastError = null;
            String lookup = get(LOOKUP + username);
            if (lookup == null || lookup.isBlank()) {
                return null;
            }
            JsonObject obj = JsonParser.parseString(lookup).getAsJsonObject();
            if (!obj.has("id")) {
                return null;
            }
            // The lookup returns the id as 32 hex digits with no dashes, which expand() turns into
            // a UUID.
            String dashless = obj.get("id").getAsString();
            // The account's own spelling of the name wins over the one asked for, so differences
            // in case come back corrected.
            String realName = obj.has("name") ? obj.get("name").getAsString() : username;

            // unsigned=false asks the session server to include each property's signature
            // alongside its value.
            String session = get(SESSION + dashless + "?unsigned=false");
            if (session == null || session.isBlank()) {
                return null;
            }
            JsonObject profile = JsonParser.parseString(session).getAsJsonObject();
            String value = "";
            String signature = "";
            if (profile.has("properties")) {
                JsonArray props = profile.getAsJsonArray("properties");
                for (JsonElement el : props) {
                    JsonObject prop = el.getAsJsonObject();
                    // A property with no "name" throws here; the catch below turns that into null
                    // with a reason.
                    if (!"textures".equals(prop.get("name").getAsString())) {
                        continue;
                    }
                    value = prop.has("value") ? prop.get("value").getAsString() : "";
                    signature = prop.has("signature") ? prop.get("signature").getAsString() : "";
                    break;
                }
            }
            // With no textures property, value and signature stay empty, so Profile.hasSkin()
            // reports no skin.
            return new Profile(expand(dashless), realName, value, signature);
        } catch (Throwable t) {
            // Any failure, including malformed JSON, ends as null, with a reason such as
            // "IllegalStateException: ...".
            this.lastError = t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
            return null;
        }
    }

    private String get(String url) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
            .timeout(this.timeout)
            .header("User-Agent", "SSP-Plugin")
            .GET()
            .build();
        HttpResponse<String> response = this.http.send(request, HttpResponse.BodyHandlers.ofString());
        int status = response.statusCode();
        // On 200, lastError keeps the null that resolve() set, so a success reads as no error.
        if (status == 200) {
            return response.body();
        }
        // Record why it failed, so a rate limit is distinguishable from a name with no account.
        this.lastError = switch (status) {
            case 429 -> "rate limited by Mojang (HTTP 429)";
            case 404, 204 -> "no such account";
            default -> "HTTP " + status + " from " + URI.create(url).getHost();
        };
        return null;
    }

    /**
     * Expands a dashless id into 8-4-4-4-12 form, e.g. "0123456789abcdef0123456789abcdef" becomes
     * "01234567-89ab-cdef-0123-456789abcdef". A 36-character input is taken as already dashed.
     * Input that fits neither form makes UUID.fromString throw.
     */
    static UUID expand(String dashless) {
        if (dashless.length() == 36) {
            return UUID.fromString(dashless);
        }
        return UUID.fromString(dashless.replaceFirst(
            "(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{12})",
            "$1-$2-$3-$4-$5"
        ));
    }
}

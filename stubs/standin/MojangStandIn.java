// Stand-in for Mojang's profile service (name lookup + session profile), for SSP's MojangProfileSource,
// and for NameMC's trending skin pages, for SSP's NameMcProfileSource.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A local HTTP server answering the two requests MojangProfileSource makes: the name lookup and
 * the session profile with a signed textures property. Accounts are read from
 * {@code stubs/standin/mojang-accounts.txt}; ids and skin URLs are derived from each name. The
 * same server answers NameMC's trending pages, which link every account with a texture hash of
 * their own, unlike the account's skin.
 */
public final class MojangStandIn {

    private static final Path ACCOUNTS = Path.of("stubs/standin/mojang-accounts.txt");
    private static final String LOOKUP_PATH = "/users/profiles/minecraft/";
    private static final String SESSION_PATH = "/session/minecraft/profile/";
    private static final String TRENDING_PATH = "/minecraft-skins/trending/";

    private static MojangStandIn shared;
    private static KeyPair keys;

    private final HttpServer server;
    /** Lower-cased name to the file's spelling. */
    private final Map<String, String> byName = new HashMap<>();
    /** Dashless hex id to the file's spelling. */
    private final Map<String, String> byId = new HashMap<>();

    private MojangStandIn() throws Exception {
        for (String line : Files.readAllLines(ACCOUNTS, StandardCharsets.UTF_8)) {
            String name = line.strip();
            if (!name.isEmpty() && !name.startsWith("#")) {
                byName.put(name.toLowerCase(Locale.ROOT), name);
                byId.put(idOf(name), name);
            }
        }
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(LOOKUP_PATH, exchange -> {
            String name = byName.get(tail(exchange, LOOKUP_PATH).toLowerCase(Locale.ROOT));
            reply(exchange, "application/json", name == null ? null
                : "{\"id\":\"" + idOf(name) + "\",\"name\":\"" + name + "\"}");
        });
        server.createContext(SESSION_PATH, exchange -> {
            String name = byId.get(tail(exchange, SESSION_PATH).replace("-", "").toLowerCase(Locale.ROOT));
            if (name == null) {
                reply(exchange, "application/json", null);
                return;
            }
            String[] textures = textures(name);
            reply(exchange, "application/json", "{\"id\":\"" + idOf(name) + "\",\"name\":\"" + name + "\",\"properties\":"
                + "[{\"name\":\"textures\",\"value\":\"" + textures[0] + "\",\"signature\":\""
                + textures[1] + "\"}]}");
        });
        server.createContext(TRENDING_PATH, exchange -> {
            StringBuilder html = new StringBuilder("<html><body>\n");
            for (String name : byName.values()) {
                html.append("<a href=\"/profile/").append(name).append("\"><img src=\"/texture/")
                    .append(sha256("trending:" + name)).append("\"> ").append(name).append("</a>\n");
            }
            reply(exchange, "text/html", html.append("</body></html>\n").toString());
        });
        ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "mojang-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        // Started from a daemon thread, since the server's dispatcher thread inherits that status.
        executor.submit(server::start).get();
    }

    /**
     * Starts the stand-in once per JVM and points MojangProfileSource at it through the
     * {@code ssp.mojang.lookup} and {@code ssp.mojang.session} system properties, and
     * NameMcProfileSource through {@code ssp.namemc}.
     *
     * @return the running stand-in
     */
    public static synchronized MojangStandIn shared() {
        if (shared == null) {
            try {
                shared = new MojangStandIn();
            } catch (Exception e) {
                throw new IllegalStateException("Mojang stand-in failed to start", e);
            }
            String base = "http://127.0.0.1:" + shared.server.getAddress().getPort();
            System.setProperty("ssp.mojang.lookup", base + LOOKUP_PATH);
            System.setProperty("ssp.mojang.session", base + SESSION_PATH);
            System.setProperty("ssp.namemc", base);
        }
        return shared;
    }

    /**
     * Builds a signed textures property for any name, known to the accounts file or not.
     *
     * @return {@code {value, signature}}, both Base64
     */
    public String[] textures(String name) {
        try {
            String skin = sha256(name);
            String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"profileId\":\""
                + idOf(name) + "\",\"profileName\":\"" + name + "\",\"textures\":{\"SKIN\":{\"url\":"
                + "\"http://textures.minecraft.net/texture/" + skin + "\"}}}";
            String value = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(value.getBytes(StandardCharsets.UTF_8));
            return new String[] {value, Base64.getEncoder().encodeToString(signer.sign())};
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the HTTP server; a later {@link #shared()} starts a fresh one. */
    public void stop() {
        synchronized (MojangStandIn.class) {
            server.stop(0);
            if (shared == this) {
                shared = null;
            }
        }
    }

    /** The SHA-256 of the text, as 64 hex digits. */
    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The dashless account id derived from a name. */
    private static String idOf(String name) {
        UUID id = UUID.nameUUIDFromBytes(("Account:" + name).getBytes(StandardCharsets.UTF_8));
        return id.toString().replace("-", "");
    }

    /** The request path after the context prefix, without any query string. */
    private static String tail(HttpExchange exchange, String prefix) {
        return exchange.getRequestURI().getPath().substring(prefix.length());
    }

    /** Sends 200 with the body of that type, or Mojang's empty 204 when the body is null. */
    private static void reply(HttpExchange exchange, String type, String text) throws IOException {
        if (text == null) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}

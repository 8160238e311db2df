package dk.evtelor.ssp.identity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Applies SSP's signed skins through SkinsRestorer when it is installed.
 *
 * <p>Accessed reflectively and never linked, so SSP loads whether or not SkinsRestorer's API
 * is present.
 */
public final class SkinsRestorerBridge {

    private static final String PROVIDER = "net.skinsrestorer.api.SkinsRestorerProvider";
    private static final String API = "net.skinsrestorer.api.SkinsRestorer";
    private static final String APPLIER = "net.skinsrestorer.api.property.SkinApplier";
    private static final String PROPERTY = "net.skinsrestorer.api.property.SkinProperty";

    private final Plugin plugin;

    /** Resolved once, on first use. */
    private Boolean usable;

    private Method providerGet;
    private Method getSkinApplier;
    private Method applySkin;
    private Method skinPropertyOf;

    public SkinsRestorerBridge(Plugin plugin) {
        this.plugin = plugin;
    }

    /** @return whether SkinsRestorer is installed and its API responded. */
    public boolean isUsable() {
        if (this.usable != null) {
            return this.usable;
        }
        Plugin other = this.plugin.getServer().getPluginManager().getPlugin("SkinsRestorer");
        if (other == null) {
            this.usable = false;
            return false;
        }
        try {
            // SkinsRestorer's own class loader is used, because SSP's loader need not see its
            // classes.
            ClassLoader loader = other.getClass().getClassLoader();
            Class<?> providerClass = Class.forName(PROVIDER, true, loader);
            Class<?> apiClass = Class.forName(API, true, loader);
            Class<?> applierClass = Class.forName(APPLIER, true, loader);
            Class<?> propertyClass = Class.forName(PROPERTY, true, loader);

            this.providerGet = providerClass.getMethod("get");
            // The applier is keyed by platform player class, so Player.class is passed.
            this.getSkinApplier = apiClass.getMethod("getSkinApplier", Class.class);
            // applySkin takes the player as Object, plus a SkinProperty.
            this.applySkin = applierClass.getMethod("applySkin", Object.class, propertyClass);
            this.skinPropertyOf = propertyClass.getMethod("of", String.class, String.class);

            // Touch it once, so a broken install fails here instead of on the first skin change.
            Object api = this.providerGet.invoke(null);
            // Result discarded; only the chance for this call to throw matters.
            this.getSkinApplier.invoke(api, Player.class);
            this.usable = true;
            this.plugin.getLogger().info(
                "SkinsRestorer detected; skins will be applied through it, so disguised players "
                + "see their own skin without relogging.");
        } catch (Throwable t) {
            // Catching Throwable also covers linkage errors from a mismatched API version.
            this.usable = false;
            this.plugin.getLogger().info(
                "SkinsRestorer is installed but its API is unavailable (" + describe(t)
                + "); using SSP's own profile editing.");
        }
        return this.usable;
    }

    /**
     * Applies a signed skin through SkinsRestorer.
     *
     * @return whether SkinsRestorer took it; {@code false} means the caller should fall back to
     *         editing the profile itself
     */
    public boolean applySkin(Player player, String value, String signature) {
        // Unsigned skins, such as scraped textures, always fall through to profile editing.
        if (value == null || value.isEmpty() || signature == null || signature.isEmpty()) {
            return false;
        }
        if (!isUsable()) {
            return false;
        }
        try {
            // The API and applier are fetched again on every call; only the Method handles are
            // cached.
            Object api = this.providerGet.invoke(null);
            Object applier = this.getSkinApplier.invoke(api, Player.class);
            Object property = this.skinPropertyOf.invoke(null, value, signature);
            this.applySkin.invoke(applier, player, property);
            return true;
        } catch (Throwable t) {
            // A refusal counts as "not applied", so SSP's own profile editing takes over.
            this.plugin.getLogger().warning("SkinsRestorer refused a skin for " + player.getName()
                + " (" + describe(t) + "); falling back to profile editing.");
            return false;
        }
    }

    public String describe() {
        // Presence is checked live on every call, but usability comes from the cached result.
        if (this.plugin.getServer().getPluginManager().getPlugin("SkinsRestorer") == null) {
            return "not installed";
        }
        return isUsable() ? "installed and in use" : "installed but API unavailable";
    }

    private static String describe(Throwable t) {
        // Reflective calls wrap the real failure, so the cause is reported instead of the wrapper.
        Throwable cause = t instanceof InvocationTargetException
            && t.getCause() != null ? t.getCause() : t;
        return cause.getClass().getSimpleName()
            + (cause.getMessage() == null ? "" : ": " + cause.getMessage());
    }
}

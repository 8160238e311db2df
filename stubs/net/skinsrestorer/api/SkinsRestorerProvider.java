// Stand-in for SkinsRestorer's SkinsRestorerProvider: where other plug-ins get SkinsRestorer's API.
package net.skinsrestorer.api;

/** Holds the API once the SkinsRestorer plug-in has enabled. */
public final class SkinsRestorerProvider {

    private static volatile SkinsRestorer api;

    private SkinsRestorerProvider() {
    }

    /** The API; throws while SkinsRestorer has not enabled. */
    public static SkinsRestorer get() {
        if (api == null) {
            throw new IllegalStateException("SkinsRestorer is not enabled");
        }
        return api;
    }

    /** Called by the SkinsRestorer plug-in as it enables. */
    public static void register(SkinsRestorer enabled) {
        api = enabled;
    }
}

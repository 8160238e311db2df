// Stand-in for SkinsRestorer's SkinProperty: a skin's textures value and Mojang's signature of it.
package net.skinsrestorer.api.property;

/** A signed skin. */
public record SkinProperty(String value, String signature) {

    public static SkinProperty of(String value, String signature) {
        return new SkinProperty(value, signature);
    }
}

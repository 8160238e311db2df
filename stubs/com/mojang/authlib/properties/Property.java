// Stand-in for Mojang authlib's Property: one signed profile property, such as the skin textures.
package com.mojang.authlib.properties;

/** A named value with the signature Mojang gave it (empty or null when unsigned). */
public record Property(String name, String value, String signature) {

    public Property(String name, String value) {
        this(name, value, null);
    }
}

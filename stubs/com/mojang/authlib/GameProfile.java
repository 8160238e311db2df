// Stand-in for Mojang authlib's GameProfile: the id, name and properties (skin textures) a player logs in with.
package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;

import java.util.UUID;

/** A player's game profile; the stand-in player holds one and answers getName from it. */
public class GameProfile {

    private final UUID id;
    private String name;
    private final PropertyMap properties = new PropertyMap();

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PropertyMap getProperties() {
        return properties;
    }
}

// Stand-in for Paper's PlayerProfile: an editable copy of a player's game profile.
package com.destroystokyo.paper.profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A name and properties that take effect when handed back through Player#setPlayerProfile. */
public class PlayerProfile {

    private String name;
    private final List<ProfileProperty> properties = new ArrayList<>();

    public PlayerProfile(String name, Collection<ProfileProperty> properties) {
        this.name = name;
        this.properties.addAll(properties);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ProfileProperty> getProperties() {
        return new ArrayList<>(properties);
    }

    /** Replaces any property of the same name. */
    public void setProperty(ProfileProperty property) {
        removeProperty(property.getName());
        properties.add(property);
    }

    public boolean removeProperty(String name) {
        return properties.removeIf(p -> p.getName().equals(name));
    }
}

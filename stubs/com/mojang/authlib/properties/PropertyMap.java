// Stand-in for Mojang authlib's PropertyMap: a game profile's properties, several per name.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Properties by name. */
public class PropertyMap {

    private final Map<String, List<Property>> properties = new LinkedHashMap<>();

    /** The properties under a name; empty when there are none. */
    public synchronized Collection<Property> get(String name) {
        return new ArrayList<>(properties.getOrDefault(name, List.of()));
    }

    public synchronized boolean put(String name, Property property) {
        return properties.computeIfAbsent(name, key -> new ArrayList<>()).add(property);
    }

    public synchronized Collection<Property> removeAll(String name) {
        List<Property> removed = properties.remove(name);
        return removed == null ? List.of() : removed;
    }
}

// Stand-in for Bukkit's WeatherType.
package org.bukkit;

/** The weather a client sees. */
public enum WeatherType {
    DOWNFALL,
    CLEAR
}

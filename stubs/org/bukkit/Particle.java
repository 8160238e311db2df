// Stand-in for Bukkit's Particle.
package org.bukkit;

/** Particle kinds the plug-in spawns. */
public enum Particle {
    FIREWORKS_SPARK
}

// Stand-in for Bukkit's World: flat ground, a spawn point, signs, and the effects players see and hear.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** A flat world: the ground's top block is at y 64 everywhere, so players stand at y 65. */
public class World {

    public static final int GROUND = 64;

    private final Server server;
    private final String name;
    private final Map<String, Block> signs = new HashMap<>();

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, GROUND + 1, 0.5);
    }

    /** The ground block of the location's column. */
    public Block getHighestBlockAt(Location at) {
        return new Block(new Location(this, Math.floor(at.getX()), GROUND, Math.floor(at.getZ())), null);
    }

    /** The sign block at a location's block position, placed there on first use. */
    public Block getSignAt(Location at) {
        Location corner = new Location(this, Math.floor(at.getX()), Math.floor(at.getY()), Math.floor(at.getZ()));
        return signs.computeIfAbsent(corner.getX() + "," + corner.getY() + "," + corner.getZ(),
                key -> new Block(corner, new Sign()));
    }

    /** A bolt with no damage or fire; players within 64 blocks see it. */
    public void strikeLightningEffect(Location at) {
        report(at, 64, "[lightning] at " + at);
    }

    public void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY,
            double offsetZ, double speed) {
        report(at, 32, "[particles] " + count + " " + particle.name() + " at " + at);
    }

    /** Heard within 16 blocks per unit of volume. */
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        report(at, 16 * Math.max(1f, volume), "[sound] " + sound.name() + " at " + at);
    }

    private void report(Location at, double range, String line) {
        for (Player player : server.getOnlinePlayers()) {
            if (player.getWorld() == this && player.getLocation().distanceSquared(at) <= range * range) {
                player.see(line);
            }
        }
    }

    /**
     * The nearest player box (0.6 wide, 1.8 tall) the ray enters within maxDistance, among those
     * the filter accepts; null when it hits none.
     */
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance,
            Predicate<Entity> filter) {
        Player best = null;
        double bestDistance = maxDistance;
        for (Player player : server.getOnlinePlayers()) {
            if (player.getWorld() != this || !filter.test(player)) {
                continue;
            }
            Location feet = player.getLocation();
            double[] low = {feet.getX() - 0.3, feet.getY(), feet.getZ() - 0.3};
            double[] high = {feet.getX() + 0.3, feet.getY() + 1.8, feet.getZ() + 0.3};
            double[] origin = {start.getX(), start.getY(), start.getZ()};
            double[] dir = {direction.getX(), direction.getY(), direction.getZ()};
            double enter = 0;
            double exit = bestDistance;
            for (int axis = 0; axis < 3 && enter <= exit; axis++) {
                if (Math.abs(dir[axis]) < 1e-9) {
                    if (origin[axis] < low[axis] || origin[axis] > high[axis]) {
                        exit = -1;
                    }
                    continue;
                }
                double t1 = (low[axis] - origin[axis]) / dir[axis];
                double t2 = (high[axis] - origin[axis]) / dir[axis];
                enter = Math.max(enter, Math.min(t1, t2));
                exit = Math.min(exit, Math.max(t1, t2));
            }
            if (enter <= exit) {
                best = player;
                bestDistance = enter;
            }
        }
        return best == null ? null : new RayTraceResult(best);
    }
}

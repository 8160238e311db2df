// Stand-in for Bukkit's RayTraceResult: what a ray hit.
package org.bukkit.util;

import org.bukkit.entity.Entity;

/** The entity a ray trace hit first. */
public class RayTraceResult {

    private final Entity hitEntity;

    public RayTraceResult(Entity hitEntity) {
        this.hitEntity = hitEntity;
    }

    public Entity getHitEntity() {
        return hitEntity;
    }
}

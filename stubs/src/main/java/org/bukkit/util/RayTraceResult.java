/*
 * Unlike Bukkit's class, this stub has no hit block face and no hit-position getter.
 */
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/** Stand-in for the host API: what a ray trace hit, and where. */
public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final Entity hitEntity;

    public RayTraceResult(Vector hitPosition, Block hitBlock) {
        this(hitPosition, hitBlock, null);
    }

    public RayTraceResult(Vector hitPosition, Entity hitEntity) {
        this(hitPosition, null, hitEntity);
    }

    private RayTraceResult(Vector hitPosition, Block hitBlock, Entity hitEntity) {
        this.hitPosition = hitPosition.clone();
        this.hitBlock = hitBlock;
        this.hitEntity = hitEntity;
    }

    public Block getHitBlock() {
        return hitBlock;
    }

    public Entity getHitEntity() {
        return hitEntity;
    }

    @Override
    public String toString() {
        return "RayTraceResult [hitPosition=" + hitPosition + ", hitBlock=" + hitBlock + ", hitEntity=" + hitEntity
                + "]";
    }
}

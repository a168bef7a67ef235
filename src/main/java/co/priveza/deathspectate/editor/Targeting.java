/*
 * Ray-trace helpers that find what a player looks at within a given distance. pickBlockTop returns
 * the centred top of a block as a corpse point, and pickLivingEntity returns a living entity other
 * than the player.
 */
package co.priveza.deathspectate.editor;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

final class Targeting {

    private Targeting() {
    }

    static Location pickBlockTop(Player p, double maxDistance) {
        if (p == null) return null;
        Location eye = p.getEyeLocation();
        World w = p.getWorld();
        Vector dir = eye.getDirection();
        // Fluids are passed through and passable blocks are ignored, so the ray stops at the first
        // solid block; with no hit in range, the method returns null.
        RayTraceResult hit = w.rayTraceBlocks(eye, dir, maxDistance, FluidCollisionMode.NEVER, true);
        if (hit == null) return null;
        Block b = hit.getHitBlock();
        if (b == null) return null;
        // Put corpse on top of the hit block, centred.
        return b.getLocation().add(0.5, 1.0, 0.5);
    }

    static LivingEntity pickLivingEntity(Player p, double maxDistance) {
        if (p == null) return null;
        Location eye = p.getEyeLocation();
        World w = p.getWorld();
        Vector dir = eye.getDirection();

        // The filter skips the player, whose eye is the ray's start.
        RayTraceResult hit = w.rayTraceEntities(eye, dir, maxDistance, candidate -> candidate != null && candidate != p);
        if (hit == null) return null;
        Entity e = hit.getHitEntity();
        // Only the first entity hit is checked; if it is not living, the result is null and no
        // further entity is searched.
        if (e instanceof LivingEntity le) return le;
        return null;
    }
}

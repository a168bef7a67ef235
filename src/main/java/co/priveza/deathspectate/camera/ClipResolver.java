/*
 * Takes a desired camera feet position and a focus point and returns a nearby position that passes
 * the clip checks. A passing position has open blocks at the feet, one block up and at eye height,
 * optionally a clear ray from eye to focus, and at least minDistanceFromTarget of separation.
 * resolve tries, in order: the desired point itself, shrinking straight toward the focus, a fixed
 * offset grid around the desired point, the same grid around the focus, and finally a point above
 * the focus. Settings are read and the offset list is built once in the constructor; nothing
 * changes afterwards.
 */
package co.priveza.deathspectate.camera;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Ensures the computed camera position is not inside blocks or clipping through walls/floor.
 *
 * This resolver checks a configurable eye-height POV and (optionally) runs a line-of-sight raycast
 * to the focus target.
 */
public final class ClipResolver {

    /**
     * Caps, per offset loop, the candidates that are far enough but fail the shot test; at least
     * 8, default 36, out of the 145 built offsets.
     */
    private final int maxChecks;
    private final double minDistanceFromTarget;
    /**
     * When false, isValidShot checks only for open blocks. The passable flag goes straight to
     * rayTraceBlocks, deciding whether passable blocks can stop the ray.
     */
    private final boolean requireLineOfSight;
    private final boolean ignorePassableBlocksInLos;

    /**
     * Shrink candidates lie at dist - shrinkStep·i, with the step at least 0.1, for up to
     * shrinkMaxSteps tries; 0 steps skips the phase.
     */
    private final boolean enableShrinkToFit;
    private final double shrinkStep;
    private final int shrinkMaxSteps;

    /**
     * Height above the feet used for the third block check and as the ray origin; 0 skips that
     * block check.
     */
    private final double eyeHeight;

    private final List<Vector> offsets;

    public ClipResolver(FileConfiguration cfg) {
        if (cfg == null) cfg = new org.bukkit.configuration.file.YamlConfiguration();

        this.maxChecks = Math.max(8, cfg.getInt("camera.safety.maxClipResolveChecks", 36));
        this.minDistanceFromTarget = Math.max(0.0, cfg.getDouble("camera.safety.minDistanceFromTarget", 1.2));
        this.requireLineOfSight = cfg.getBoolean("camera.safety.requireLineOfSight", true);
        this.ignorePassableBlocksInLos = cfg.getBoolean("camera.safety.losIgnorePassableBlocks", true);

        this.enableShrinkToFit = cfg.getBoolean("camera.safety.enableShrinkToFit", true);
        this.shrinkStep = Math.max(0.1, cfg.getDouble("camera.safety.shrinkStep", 0.5));
        this.shrinkMaxSteps = Math.max(0, cfg.getInt("camera.safety.shrinkMaxSteps", 16));

        this.eyeHeight = Math.max(0.0, cfg.getDouble("camera.safety.eyeHeight", 1.62));

        this.offsets = buildOffsets();
    }

    /**
     * @param desired desired camera (feet!) position
     * @param focusTarget focus target used to keep a safe distance (corpse/killer)
     */
    public Location resolve(Location desired, Location focusTarget) {
        if (desired == null) return null;
        if (focusTarget == null) return desired;

        // The unmodified desired Location is returned when it already passes both tests.
        if (isValidShot(desired, focusTarget) && farEnough(desired, focusTarget)) return desired;
        // A point without a world is returned as is rather than searched around.
        if (desired.getWorld() == null) return desired;
        World w = desired.getWorld();

        // 0) Shrink to fit (keeps direction, reduces distance)
        if (enableShrinkToFit && shrinkMaxSteps > 0) {
            Location shrunk = tryShrinkToFit(desired, focusTarget);
            if (shrunk != null) return shrunk;
        }

        // 1) Try nearby offsets around the desired camera position
        int checks = 0;
        // Offsets run nearest ring first, starting with the already-rejected zero offset.
        // Candidates too close to the focus are skipped without counting toward maxChecks.
        for (Vector off : offsets) {
            Location cand = desired.clone().add(off);
            if (!cand.getWorld().equals(w)) continue;
            if (!farEnough(cand, focusTarget)) continue;
            if (isValidShot(cand, focusTarget)) return cand;
            checks++;
            if (checks >= maxChecks) break;
        }

        // 2) Try sampling around the focus target itself
        int focusChecks = 0;
        for (Vector off : offsets) {
            // The zero offset is the focus itself, which only passes farEnough when the minimum
            // distance is 0.
            if (off.lengthSquared() < 1.0e-6) continue;
            Location cand = focusTarget.clone().add(off);
            if (cand.getWorld() == null || !cand.getWorld().equals(w)) continue;
            // Yaw and pitch are copied from desired; CameraEngine re-aims the result after
            // resolving.
            cand.setYaw(desired.getYaw());
            cand.setPitch(desired.getPitch());
            if (!farEnough(cand, focusTarget)) continue;
            if (isValidShot(cand, focusTarget)) return cand;
            focusChecks++;
            if (focusChecks >= maxChecks) break;
        }

        // 3) Last resort: best-effort near focus.
        Location fallback = bestEffortFallback(desired, focusTarget);
        fallback.setYaw(desired.getYaw());
        fallback.setPitch(desired.getPitch());
        return fallback;
    }

    private boolean farEnough(Location cam, Location target) {
        // The squared comparison avoids a square root; with a minimum of 0, every point passes.
        return cam.distanceSquared(target) >= (minDistanceFromTarget * minDistanceFromTarget);
    }

    private boolean isValidShot(Location camFeet, Location focusTarget) {
        if (!isPassable(camFeet)) return false;
        if (!requireLineOfSight) return true;
        return hasLineOfSight(camFeet, focusTarget);
    }

    /**
     * Approximates a standing body: the feet block, the block one above and the eye-height block
     * must all be non-solid.
     */
    private boolean isPassable(Location camFeet) {
        if (!isNonSolid(camFeet)) return false;
        // player-sized passable check (approx.)
        if (!isNonSolid(camFeet.clone().add(0, 1, 0))) return false;
        // eye-level check to avoid POV glitching into a wall right above feet
        if (eyeHeight > 0.0 && !isNonSolid(camFeet.clone().add(0, eyeHeight, 0))) return false;
        return true;
    }

    private boolean isNonSolid(Location loc) {
        Block b = loc.getBlock();
        // A missing block counts as open.
        if (b == null) return true;
        return !b.getType().isSolid();
    }

    /**
     * Checks for an unobstructed ray from the camera eye to the focus target.
     */
    private boolean hasLineOfSight(Location camFeet, Location focusTarget) {
        World w = camFeet.getWorld();
        // Pairs in different worlds, or without a world, count as blocked.
        if (w == null || focusTarget.getWorld() == null || !w.equals(focusTarget.getWorld())) return false;

        Location camEye = camFeet.clone().add(0, eyeHeight, 0);
        Vector dir = focusTarget.toVector().subtract(camEye.toVector());
        double dist = dir.length();
        if (dist < 1.0e-6) return true;
        dir.multiply(1.0 / dist);

        try {
            // The ray stops at the focus point, and fluids never stop it. A null result means no
            // block was hit within dist, so the view is clear.
            RayTraceResult res = w.rayTraceBlocks(
                camEye,
                dir,
                dist,
                FluidCollisionMode.NEVER,
                ignorePassableBlocksInLos
            );
            return res == null;
        } catch (Throwable ignored) {
            // If raycast API is unavailable / throws, do not hard-fail.
            return true;
        }
    }

    /**
     * Slides the camera straight toward the focus along the full 3D line, keeping its yaw and
     * pitch. Example: dist 8, step 0.5 and minimum 1.2 try 7.5, 7.0 down to 1.5, then stop at 1.0
     * before the 16-step cap.
     */
    private Location tryShrinkToFit(Location desired, Location focusTarget) {
        if (desired.getWorld() == null || focusTarget.getWorld() == null) return null;
        if (!desired.getWorld().equals(focusTarget.getWorld())) return null;

        Vector v = desired.toVector().subtract(focusTarget.toVector());
        double dist = v.length();
        if (dist < 1.0e-6) return null;
        v.multiply(1.0 / dist); // unit

        for (int i = 1; i <= shrinkMaxSteps; i++) {
            double newDist = dist - shrinkStep * i;
            if (newDist <= minDistanceFromTarget) break;

            Location cand = focusTarget.clone().add(v.clone().multiply(newDist));
            cand.setYaw(desired.getYaw());
            cand.setPitch(desired.getPitch());

            if (isValidShot(cand, focusTarget) && farEnough(cand, focusTarget)) return cand;
        }

        return null;
    }

    private Location bestEffortFallback(Location desired, Location focusTarget) {
        // Keep it cheap: return a point near focus, biased towards desired direction.
        Location base = focusTarget.clone().add(0, 2.0, 0);
        Vector away = desired.toVector().subtract(focusTarget.toVector());
        away.setY(0);
        if (away.lengthSquared() < 1.0e-6) away = new Vector(0, 0, 1);
        away.normalize().multiply(Math.max(minDistanceFromTarget + 0.5, 1.5));
        Location cand = base.clone().add(away);
        if (isPassable(cand)) return cand;
        return base;
    }

    /**
     * Zero offset, then square XZ rings of radius 1, 2 and 3, each at dy 0, +1, then -1. A
     * radius-r ring holds 8r points without repeated corners, because the second loop stops one
     * short of each end; in total 1 + 3·(8+16+24) = 145 offsets.
     */
    private List<Vector> buildOffsets() {
        // Deterministic and bounded.
        java.util.ArrayList<Vector> list = new java.util.ArrayList<>();
        list.add(new Vector(0, 0, 0));

        // Square rings around the point in the XZ plane, at three vertical levels.
        int[] radii = new int[] {1, 2, 3};
        int[] yLevels = new int[] {0, 1, -1};

        for (int rad : radii) {
            for (int dy : yLevels) {
                // ring at radius rad in XZ
                for (int dx = -rad; dx <= rad; dx++) {
                    list.add(new Vector(dx, dy, rad));
                    list.add(new Vector(dx, dy, -rad));
                }
                for (int dz = -rad + 1; dz <= rad - 1; dz++) {
                    list.add(new Vector(rad, dy, dz));
                    list.add(new Vector(-rad, dy, dz));
                }
            }
        }
        return list;
    }
}

package co.priveza.deathspectate.camera;

import org.bukkit.Location;
import org.bukkit.util.Vector;

/** Small pure-maths helpers for camera placement and easing. */
public final class CameraMath {

    /** Below this a distance counts as zero, so no direction can be derived from it. */
    private static final double EPSILON = 1.0e-6;

    private CameraMath() {
    }

    /**
     * A copy of cam turned to face lookAt, using Minecraft's angles (yaw 0 looks along +Z and
     * grows clockwise; negative pitch looks up). Null-tolerant because shot builders return null
     * without a corpse: a null cam gives null, and a null lookAt or one at the camera's own
     * position gives cam unchanged. Looking straight up or down keeps cam's yaw, as
     * Location.setDirection does.
     */
    public static Location withLookAt(Location cam, Location lookAt) {
        if (cam == null) return null;
        if (lookAt == null) return cam;

        double dx = lookAt.getX() - cam.getX();
        double dy = lookAt.getY() - cam.getY();
        double dz = lookAt.getZ() - cam.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // When lookAt is within EPSILON of cam on every axis there is no direction, so cam is
        // returned unchanged.
        if (horizontal < EPSILON && Math.abs(dy) < EPSILON) return cam;

        Location out = cam.clone();
        if (horizontal >= EPSILON) {
            // atan2(-dx, dz): a target along +Z gives yaw 0, and one along -X gives 90.
            out.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        }
        // A target 1 block up and 1 block away gives pitch -45, looking up.
        out.setPitch((float) Math.toDegrees(-Math.atan2(dy, horizontal)));
        return out;
    }

    /** Smoothstep on t clamped to [0, 1]: starts and ends with zero speed, 0 gives 0 and 1 gives 1. */
    public static double easeInOut(double t) {
        t = clamp01(t);
        // e.g. t = 0.25 gives 0.15625, and t = 0.5 gives 0.5.
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * A new horizontal unit vector at right angles to dir: (-z, 0, x) normalised. Callers scale
     * the result in place, so it is never dir itself. A null, zero or vertical dir has no
     * horizontal part and gives (1, 0, 0).
     */
    public static Vector horizontalPerpendicular(Vector dir) {
        if (dir == null) return new Vector(1, 0, 0);
        double x = dir.getX();
        double z = dir.getZ();
        if (x * x + z * z < EPSILON * EPSILON) return new Vector(1, 0, 0);
        // e.g. dir (0, 0, 2) gives (-2, 0, 0), normalised to (-1, 0, 0).
        return new Vector(-z, 0, x).normalize();
    }

    /** Clamps to [0, 1]; NaN gives 0 so a bad progress value cannot poison the interpolation. */
    public static double clamp01(double v) {
        // Written as !(v > 0) so that NaN, which fails every comparison, falls into the 0 branch.
        if (!(v > 0.0)) return 0.0;
        return Math.min(v, 1.0);
    }
}

/*
 * Computes one camera pose per call from a stage type, a progress value t and the corpse and
 * killer positions. compute picks a shot builder, places the camera around the corpse or killer,
 * aims it at a look-at point, passes it to ClipResolver, and then re-aims whatever position comes
 * back. Indoor tests read at most roofMaxDistance blocks straight above a point and choose between
 * an open orbit and a tight side pan. Nothing changes between calls: anchor angles, directions and
 * the stage start pose all come from the caller.
 */
package co.priveza.deathspectate.camera;

import co.priveza.deathspectate.model.CameraStage;
import co.priveza.deathspectate.model.StageType;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.util.Vector;

/**
 * Stateless camera geometry engine.
 *
 * Responsibilities:
 * - indoor / underground classification (lightweight heuristics)
 * - per-stage camera position computation (pure math)
 * - delegating final camera position validation to {@link ClipResolver}
 *
 * Notes:
 * - All per-stage state (base yaw, start pose, anchors) is passed in by the caller.
 * - Avoid expensive heightmap queries; only bounded block reads are used.
 */
public final class CameraEngine {

    /**
     * Number of blocks isIndoor scans upward; clamped to at least 1 so the scan always reads at
     * least one block.
     */
    private final int roofMaxDistance;
    /**
     * Block Y at or below which a covered point also counts as underground; any int from config is
     * accepted without clamping.
     */
    private final int undergroundY;

    private final ClipResolver clipResolver;

    public CameraEngine(FileConfiguration cfg) {
        // A null config is replaced by an empty one, so every key falls back to its default;
        // ClipResolver reads its own keys from the same config.
        if (cfg == null) cfg = new org.bukkit.configuration.file.YamlConfiguration();

        // Config is optional; defaults apply when keys are missing.
        this.roofMaxDistance = Math.max(1, cfg.getInt("camera.classifier.roofMaxDistance", 10));
        this.undergroundY = cfg.getInt("camera.classifier.undergroundY", 50);

        this.clipResolver = new ClipResolver(cfg);
    }

    /**
     * Indoor heuristic: any solid block above the focus position within roofMaxDistance.
     */
    public boolean isIndoor(Location target) {
        if (target == null || target.getWorld() == null) return false;
        World w = target.getWorld();
        int x = target.getBlockX();
        int z = target.getBlockZ();
        int y = target.getBlockY();
        // Starts one block above the target, so the block holding the target is ignored. With the
        // default 10, blocks y+1 through y+10 are read, and the first solid one ends the scan.
        for (int dy = 1; dy <= roofMaxDistance; dy++) {
            Block b = w.getBlockAt(x, y + dy, z);
            if (b.getType().isSolid()) return true;
        }
        return false;
    }

    /**
     * Underground heuristic: focus Y at or below configured threshold AND indoor.
     */
    public boolean isUnderground(Location target) {
        if (target == null) return false;
        // The Y test runs first, so a point above undergroundY never triggers the block scan.
        return target.getBlockY() <= undergroundY && isIndoor(target);
    }

    /**
     * Compute a camera position for the given stage.
     *
     * Killer-focused stages fall back to a basic corpse shot when there is no killer.
     */
    public Location compute(
        StageType type,
        CameraStage stage,
        double t,
        Location corpseLoc,
        Location killerLoc,
        Location stageStartCam,
        float baseYawDegrees,
        Double stageAnchorBaseAngleRad,
        Vector stageAnchorDir
    ) {
        // Default aim is 0.8 above the corpse, or null with no corpse. Killer stages replace it
        // with a point 1.4 above the killer, so the resolver measures distance and sight lines to
        // whoever is framed.
        Location lookAt = corpseLoc == null ? null : corpseLoc.clone().add(0, 0.8, 0);
        Location cam;

        switch (type) {
            case FOCUS_KILLER_ORBIT: {
                // Killer-centric scan: look at the killer from outside/above and orbit around.
                if (killerLoc == null) {
                    cam = basicCorpseShot(corpseLoc, baseYawDegrees);
                } else {
                    // A supplied anchor angle keeps the orbit start fixed across the stage.
                    // Otherwise the start is the angle from killer toward corpse, recomputed from
                    // current positions on each call, so with no rotation the camera sits
                    // stage.radius out on the corpse side of the killer.
                    double baseAngle = stageAnchorBaseAngleRad != null ? stageAnchorBaseAngleRad
                            : computeBaseAngleToReference(killerLoc, corpseLoc, baseYawDegrees);
                    cam = orbitAround(killerLoc, stage.radius, stage.height, stage.rotationDegrees, t, baseAngle);
                    lookAt = killerLoc.clone().add(0, 1.4, 0);
                    cam = CameraMath.withLookAt(cam, lookAt);
                }
                break;
            }
            case FOCUS_KILLER_PAN_SIDE: {
                // Killer-centric pan: camera behind the killer, swaying sideways.
                if (killerLoc == null) {
                    cam = basicCorpseShot(corpseLoc, baseYawDegrees);
                } else {
                    // Direction from killer to corpse; sidePanToTarget places the camera opposite
                    // it, so the killer stands between camera and corpse.
                    Vector toCorpse = stageAnchorDir != null ? stageAnchorDir : computeToCorpseDir(killerLoc, corpseLoc);
                    cam = sidePanToTarget(killerLoc, toCorpse, stage.radius, stage.height, stage.panAmplitude, t);
                    lookAt = killerLoc.clone().add(0, 1.4, 0);
                    cam = CameraMath.withLookAt(cam, lookAt);
                }
                break;
            }
            case TRANSITION_TO_CORPSE: {
                // Smoothly move from the stage start pose to the preferred corpse shot.
                Location dest = preferredCorpseShot(corpseLoc, killerLoc, baseYawDegrees);
                // With no recorded start pose, both ends are dest and the result is simply the
                // preferred corpse shot; t is eased before interpolating.
                cam = lerp(stageStartCam == null ? dest : stageStartCam, dest, CameraMath.easeInOut(t));
                lookAt = (corpseLoc == null) ? lookAt : corpseLoc.clone().add(0, 0.8, 0);
                cam = CameraMath.withLookAt(cam, lookAt);
                break;
            }
            case CORPSE_OVERVIEW_ORBIT: {
                // Corpse overview orbit (switches to an indoor pan when the corpse is covered).
                double corpseBaseAngle = stageAnchorBaseAngleRad != null ? stageAnchorBaseAngleRad
                        : computeCorpseOrbitBaseAngle(corpseLoc, killerLoc, baseYawDegrees);
                // An anchor angle, when given, replaces the angle pointing away from the killer.
                // corpseOverviewOrbit ignores the angle entirely if the corpse is covered and pans
                // instead.
                cam = corpseOverviewOrbit(corpseLoc, killerLoc, stage.radius, stage.height, stage.rise, stage.rotationDegrees, t, corpseBaseAngle);
                lookAt = (corpseLoc == null) ? lookAt : corpseLoc.clone().add(0, 0.8, 0);
                cam = CameraMath.withLookAt(cam, lookAt);
                break;
            }
            case CORPSE_INDOOR_PAN: {
                // Indoor/underground: side pan behind the corpse.
                Vector dir = stageAnchorDir != null ? stageAnchorDir : computeCorpseToKillerDir(corpseLoc, killerLoc);
                // The pan direction is corpse-to-killer, so the camera ends up on the far side of
                // the corpse from the killer.
                cam = corpseIndoorPan(corpseLoc, dir, stage.radius, stage.height, stage.panAmplitude, t);
                lookAt = (corpseLoc == null) ? lookAt : corpseLoc.clone().add(0, 0.8, 0);
                cam = CameraMath.withLookAt(cam, lookAt);
                break;
            }
            default: {
                // Any other stage type gets the static preferred corpse shot, which is evaluated
                // at t 0 whatever t was passed in.
                cam = preferredCorpseShot(corpseLoc, killerLoc, baseYawDegrees);
                lookAt = (corpseLoc == null) ? lookAt : corpseLoc.clone().add(0, 0.8, 0);
                cam = CameraMath.withLookAt(cam, lookAt);
                break;
            }
        }

        // lookAt doubles as the resolver's focus target. A null cam (a corpse stage with no
        // corpse) yields null, and a null lookAt returns cam unchanged.
        Location resolved = clipResolver.resolve(cam, lookAt);
        // Re-aim at the focus, because every candidate the resolver moves carries the yaw and
        // pitch computed for the original position.
        if (lookAt != null && resolved != null) resolved = CameraMath.withLookAt(resolved, lookAt);
        return resolved;
    }

    // --- Shot builders ---

    private Location basicCorpseShot(Location corpseLoc, float baseYawDegrees) {
        // Used when there is no killer: 3 blocks out along the yaw's (-sin, cos) direction and 2
        // blocks up. Example: yaw 0 gives corpse + (0, 2, 3), and yaw 90 gives about corpse + (-3,
        // 2, 0).
        if (corpseLoc == null) return null;
        double rad = Math.toRadians(baseYawDegrees);
        double dx = -Math.sin(rad) * 3.0;
        double dz = Math.cos(rad) * 3.0;
        return corpseLoc.clone().add(dx, 2.0, dz);
    }

    /**
     * Single still shot used as the transition target and for the default stage. A covered corpse
     * gets a 3.2-block pan at t 0, where the sine sway is zero, so the camera is directly behind.
     * Otherwise the start point of an overview orbit opposite the killer is used.
     */
    private Location preferredCorpseShot(Location corpseLoc, Location killerLoc, float baseYawDegrees) {
        if (corpseLoc == null) return null;

        boolean indoor = isIndoor(corpseLoc) || isUnderground(corpseLoc);
        if (indoor) {
            return corpseIndoorPan(corpseLoc, computeCorpseToKillerDir(corpseLoc, killerLoc), 3.2, 1.2, 1.3, 0.0);
        }

        // Outdoor: corpse overview, framed "from outside" and usually including nearby terrain.
        double baseAngle = computeCorpseOrbitBaseAngle(corpseLoc, killerLoc, baseYawDegrees);
        // Radius 8, base height 2, rise 6 and 120 degrees of rotation, frozen at t 0 so only the
        // orbit's first point is used.
        return corpseOverviewOrbit(corpseLoc, killerLoc, 8.0, 2.0, 6.0, 120.0, 0.0, baseAngle);
    }

    /**
     * Circles center in the XZ plane: eased t sweeps the angle from baseAngleRad by
     * rotationDegrees at a constant radius and height. Example: base 0, radius 5, rotation 90 at
     * eased 1 gives center + (0, height, 5). Yaw and pitch stay 0 until compute calls withLookAt.
     */
    private Location orbitAround(
        Location center,
        double radius,
        double height,
        double rotationDegrees,
        double t,
        double baseAngleRad
    ) {
        double eased = CameraMath.easeInOut(t);
        double angle = baseAngleRad + Math.toRadians(rotationDegrees) * eased;

        double x = center.getX() + Math.cos(angle) * radius;
        double z = center.getZ() + Math.sin(angle) * radius;
        double y = center.getY() + height;

        return new Location(center.getWorld(), x, y, z, 0f, 0f);
    }

    private Location sidePanToTarget(
        Location killerLoc,
        Vector toCorpseDir,
        double radius,
        double height,
        double amplitude,
        double t
    ) {
        // A null or purely vertical direction falls back to +Z. Y is flattened so the pan stays
        // level whatever the height gap between killer and corpse.
        Vector toCorpse = toCorpseDir == null ? new Vector(0, 0, 1) : toCorpseDir.clone();
        toCorpse.setY(0);
        if (toCorpse.lengthSquared() < 1.0e-6) toCorpse = new Vector(0, 0, 1);
        toCorpse.normalize();

        // The camera sits radius behind the killer and sways sideways by amplitude·sin(2πt): zero
        // at t 0, 0.5 and 1, full amplitude one way at t 0.25 and the other way at t 0.75.
        Vector back = toCorpse.clone().multiply(-radius);
        Vector side = CameraMath.horizontalPerpendicular(toCorpse).multiply(amplitude * Math.sin(t * Math.PI * 2.0));
        Vector pos = killerLoc.toVector().add(back).add(side).add(new Vector(0, height, 0));

        return new Location(killerLoc.getWorld(), pos.getX(), pos.getY(), pos.getZ(), 0f, 0f);
    }

    private Location corpseOverviewOrbit(
        Location corpseLoc,
        Location killerLoc,
        double radius,
        double baseHeight,
        double rise,
        double rotationDegrees,
        double t,
        double baseAngleRad
    ) {
        if (corpseLoc == null) return null;

        // A covered corpse ignores baseAngleRad, height, rise and rotation and gets a
        // corpse-to-killer pan instead, with radius capped at 4.
        boolean indoor = isIndoor(corpseLoc) || isUnderground(corpseLoc);
        if (indoor) {
            // When corpse is in a room/underground, use a side-pan overview (includes walls/surroundings).
            return corpseIndoorPan(corpseLoc, computeCorpseToKillerDir(corpseLoc, killerLoc), Math.min(radius, 4.0), 1.2, 1.3, t);
        }

        double eased = CameraMath.easeInOut(t);
        // Radius grows from 65% to 100% and height climbs by rise as eased goes from 0 to 1.
        // Example with the preferred shot's values: eased 0 gives radius 5.2 at 2 blocks up, and
        // eased 1 gives radius 8 at 8 blocks up.
        double camRadius = radius * (0.65 + 0.35 * eased);
        double angle = baseAngleRad + Math.toRadians(rotationDegrees) * eased;

        double x = corpseLoc.getX() + Math.cos(angle) * camRadius;
        double z = corpseLoc.getZ() + Math.sin(angle) * camRadius;
        double y = corpseLoc.getY() + baseHeight + rise * eased;

        return new Location(corpseLoc.getWorld(), x, y, z, 0f, 0f);
    }

    private Location corpseIndoorPan(
        Location corpseLoc,
        Vector corpseToKillerDir,
        double radius,
        double eyeHeight,
        double amplitude,
        double t
    ) {
        if (corpseLoc == null) return null;

        Vector dir = corpseToKillerDir == null ? new Vector(0, 0, 1) : corpseToKillerDir.clone();
        dir.setY(0);
        if (dir.lengthSquared() < 1.0e-6) dir = new Vector(0, 0, 1);
        dir.normalize();

        // Uses the same flattening and +Z fallback as sidePanToTarget. The camera goes radius
        // behind the corpse, opposite the killer, at eyeHeight, with the same sine sway.
        Vector back = dir.clone().multiply(-radius);
        Vector side = CameraMath.horizontalPerpendicular(dir).multiply(amplitude * Math.sin(t * Math.PI * 2.0));
        Vector pos = corpseLoc.toVector().add(back).add(side).add(new Vector(0, eyeHeight, 0));

        return new Location(corpseLoc.getWorld(), pos.getX(), pos.getY(), pos.getZ(), 0f, 0f);
    }

    // --- Interpolation / math helpers ---

    private Location lerp(Location a, Location b, double t) {
        // A null end returns the other end, a missing or different world snaps to b instead of
        // blending across worlds, and t is clamped to 0..1.
        if (a == null) return b;
        if (b == null) return a;
        t = CameraMath.clamp01(t);
        if (a.getWorld() == null || b.getWorld() == null || !a.getWorld().equals(b.getWorld())) return b;

        double x = a.getX() + (b.getX() - a.getX()) * t;
        double y = a.getY() + (b.getY() - a.getY()) * t;
        double z = a.getZ() + (b.getZ() - a.getZ()) * t;
        float yaw = (float) (a.getYaw() + (b.getYaw() - a.getYaw()) * t);
        float pitch = (float) (a.getPitch() + (b.getPitch() - a.getPitch()) * t);

        return new Location(a.getWorld(), x, y, z, yaw, pitch);
    }

    /**
     * Returns atan2(dz, dx) of the horizontal vector from center to reference, matching
     * orbitAround's cos/sin placement. Falls back to the base yaw in radians when a point is
     * missing or both points share the same X and Z.
     */
    private double computeBaseAngleToReference(Location center, Location reference, float baseYawDegrees) {
        double baseAngle = Math.toRadians(baseYawDegrees);
        if (center == null || reference == null) return baseAngle;
        Vector v = reference.toVector().subtract(center.toVector());
        v.setY(0);
        if (v.lengthSquared() > 1.0e-6) baseAngle = Math.atan2(v.getZ(), v.getX());
        return baseAngle;
    }

    private double computeCorpseOrbitBaseAngle(Location corpseLoc, Location killerLoc, float baseYawDegrees) {
        double baseAngle = Math.toRadians(baseYawDegrees);
        if (corpseLoc == null || killerLoc == null) return baseAngle;
        Vector v = killerLoc.toVector().subtract(corpseLoc.toVector());
        v.setY(0);
        // Adding PI points the angle away from the killer across the corpse. Example: a killer 5
        // blocks toward +X gives atan2(0, 5) + PI = PI, so the orbit starts on the corpse's -X
        // side.
        if (v.lengthSquared() > 1.0e-6) baseAngle = Math.atan2(v.getZ(), v.getX()) + Math.PI;
        return baseAngle;
    }

    /**
     * Unit horizontal vector from killer to corpse; a missing point or horizontal coincidence
     * yields +Z.
     */
    private Vector computeToCorpseDir(Location killerLoc, Location corpseLoc) {
        if (killerLoc == null) return new Vector(0, 0, 1);
        Vector v = corpseLoc == null ? new Vector(0, 0, 1) : corpseLoc.toVector().subtract(killerLoc.toVector());
        v.setY(0);
        if (v.lengthSquared() < 1.0e-6) v = new Vector(0, 0, 1);
        return v.normalize();
    }

    /**
     * Mirror of computeToCorpseDir: unit horizontal vector from corpse to killer, with the same +Z
     * fallbacks.
     */
    private Vector computeCorpseToKillerDir(Location corpseLoc, Location killerLoc) {
        if (corpseLoc == null) return new Vector(0, 0, 1);
        Vector v = killerLoc == null ? new Vector(0, 0, 1) : killerLoc.toVector().subtract(corpseLoc.toVector());
        v.setY(0);
        if (v.lengthSquared() < 1.0e-6) v = new Vector(0, 0, 1);
        return v.normalize();
    }
}

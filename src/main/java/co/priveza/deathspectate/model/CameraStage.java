/*
 * Immutable settings for one camera stage: its type, its length in ticks, and geometry, pan and
 * FOV values whose meaning depends on the stage type.
 */
package co.priveza.deathspectate.model;

public final class CameraStage {
    public final StageType type;
    public final int ticks;

    // Geometry params (interpreted per stage type)
    public final double radius;
    public final double height;
    public final double rise;
    public final double rotationDegrees;

    /** Camera pan amount. */
    public final double panAmplitude;

    /** Speed amplifier used for the FOV effect. */
    public final int fovSpeedAmplifier;

    public CameraStage(StageType type, int ticks,
                       double radius, double height, double rise, double rotationDegrees,
                       double panAmplitude, int fovSpeedAmplifier) {
        this.type = type;
        // Only the tick count is checked: 0 or a negative value becomes 1, and every other
        // argument is stored as given.
        this.ticks = Math.max(1, ticks);
        this.radius = radius;
        this.height = height;
        this.rise = rise;
        this.rotationDegrees = rotationDegrees;
        this.panAmplitude = panAmplitude;
        this.fovSpeedAmplifier = fovSpeedAmplifier;
    }
}

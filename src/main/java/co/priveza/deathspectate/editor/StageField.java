/*
 * Lists each stage value the editor can change, with its label, whether it takes decimals, its
 * range, a normal and a larger step, and the stage types it applies to. The sets match the keys
 * StageConfig.toMap saves for each type. SECONDS and FOV_SPEED_AMPLIFIER apply to all types.
 */
package co.priveza.deathspectate.editor;

import co.priveza.deathspectate.model.StageType;

import java.util.EnumSet;
import java.util.Set;

/**
 * What fields the GUI can edit.
 */
public enum StageField {
    /**
     * The 0.05 minimum equals the one-tick floor that StageConfig.fromMap applies.
     */
    SECONDS("Seconds", true, 0.05, 30.0, 0.1, 0.5, EnumSet.allOf(StageType.class)),

    RADIUS("Radius", true, 0.5, 32.0, 0.2, 1.0,
            EnumSet.of(StageType.FOCUS_KILLER_ORBIT, StageType.FOCUS_KILLER_PAN_SIDE, StageType.CORPSE_OVERVIEW_ORBIT, StageType.CORPSE_INDOOR_PAN)),

    HEIGHT("Height", true, 0.0, 32.0, 0.1, 0.5,
            EnumSet.of(StageType.FOCUS_KILLER_ORBIT, StageType.FOCUS_KILLER_PAN_SIDE, StageType.CORPSE_OVERVIEW_ORBIT, StageType.CORPSE_INDOOR_PAN)),

    RISE("Rise", true, 0.0, 64.0, 0.2, 1.0,
            EnumSet.of(StageType.CORPSE_OVERVIEW_ORBIT)),

    ROTATION_DEGREES("Rotation (deg)", true, 0.0, 720.0, 10.0, 30.0,
            EnumSet.of(StageType.FOCUS_KILLER_ORBIT, StageType.CORPSE_OVERVIEW_ORBIT)),

    PAN_AMPLITUDE("Pan Amplitude", true, 0.0, 10.0, 0.1, 0.5,
            EnumSet.of(StageType.FOCUS_KILLER_PAN_SIDE, StageType.CORPSE_INDOOR_PAN)),

    /**
     * Whole numbers only, from 0 to 5 in steps of 1 or 2.
     */
    FOV_SPEED_AMPLIFIER("FOV Speed Amp", false, 0.0, 5.0, 1.0, 2.0,
            EnumSet.allOf(StageType.class));

    public final String display;
    public final boolean decimal;
    public final double min;
    public final double max;
    public final double step;
    public final double stepShift;

    private final Set<StageType> applicable;

    StageField(String display,
               boolean decimal,
               double min,
               double max,
               double step,
               double stepShift,
               Set<StageType> applicable) {
        this.display = display;
        this.decimal = decimal;
        this.min = min;
        this.max = max;
        this.step = step;
        this.stepShift = stepShift;
        this.applicable = applicable;
    }

    /**
     * A null type matches no field.
     */
    public boolean appliesTo(StageType type) {
        if (type == null) return false;
        return applicable.contains(type);
    }
}

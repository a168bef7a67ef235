/*
 * Gives starting values, tuned per type, for a stage newly made in the editor; a null type counts
 * as HOLD. The switch expression has no default branch and covers every StageType, so a new type
 * needs a case here before the code compiles.
 */
package co.priveza.deathspectate.editor;

import co.priveza.deathspectate.model.StageType;

public final class StageDefaults {

    private StageDefaults() {
    }

    public static StageConfig forType(StageType type) {
        StageType t = type == null ? StageType.HOLD : type;
        return switch (t) {
            // Same values as the StageConfig field defaults, lasting 1 second.
            case TRANSITION_TO_CORPSE -> new StageConfig(
                    t,
                    1.0,
                    6.0,
                    3.0,
                    0.0,
                    180.0,
                    1.4,
                    0
            );
            // Field defaults with a 0.6-second length; only type and seconds are saved for HOLD.
            case HOLD -> new StageConfig(
                    t,
                    0.6,
                    6.0,
                    3.0,
                    0.0,
                    180.0,
                    1.4,
                    0
            );
            // Tighter than the corpse stages: radius 3, height 1.5 and a 120-degree rotation.
            case FOCUS_KILLER_ORBIT -> new StageConfig(
                    t,
                    1.8,
                    3.0,
                    1.5,
                    0.0,
                    120.0,
                    1.4,
                    0
            );
            case FOCUS_KILLER_PAN_SIDE -> new StageConfig(
                    t,
                    1.8,
                    4.0,
                    1.4,
                    0.0,
                    180.0,
                    1.5,
                    0
            );
            // Longest default at 8 seconds, with radius 8, height 2.2, rise 5 and a 220-degree
            // rotation; this is the only type whose rise is saved.
            case CORPSE_OVERVIEW_ORBIT -> new StageConfig(
                    t,
                    8.0,
                    8.0,
                    2.2,
                    5.0,
                    220.0,
                    1.4,
                    0
            );
            case CORPSE_INDOOR_PAN -> new StageConfig(
                    t,
                    4.0,
                    3.2,
                    1.2,
                    0.0,
                    180.0,
                    1.3,
                    0
            );
        };
    }
}

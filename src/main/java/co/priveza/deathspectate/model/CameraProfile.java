/*
 * Holds one death camera profile: its key, whether spectating is skipped, a respawn tick override,
 * and a read-only list of camera stages. getTotalTicks derives the run length from these values.
 */
package co.priveza.deathspectate.model;

import java.util.Collections;
import java.util.List;

public final class CameraProfile {
    public final DeathProfileKey key;

    public final boolean skipSpectate;
    public final int respawnTicksOverride;
    public final List<CameraStage> stages;

    public CameraProfile(DeathProfileKey key, boolean skipSpectate, int respawnTicksOverride, List<CameraStage> stages) {
        this.key = key;
        this.skipSpectate = skipSpectate;
        this.respawnTicksOverride = respawnTicksOverride;
        // A null list becomes empty; the unmodifiable wrapper is a view, so later changes to the
        // caller's list still show through.
        this.stages = stages == null ? Collections.emptyList() : Collections.unmodifiableList(stages);
    }

    public int getTotalTicks() {
        // When skipping, only the override sets the length, floored at 1, so 0 or a negative value
        // gives 1.
        if (skipSpectate) return Math.max(1, respawnTicksOverride);
        int total = 0;
        // Stage lengths of 20 and 40 give 60; a profile with no stages gives 1.
        for (CameraStage s : stages) total += Math.max(1, s.ticks);
        return Math.max(1, total);
    }
}

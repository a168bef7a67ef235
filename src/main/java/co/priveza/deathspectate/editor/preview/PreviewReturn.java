/*
 * Immutable target telling where a finished preview returns the player in the editor: nowhere, a
 * profile's stage list, or editing one stage. The factories fill unused fields with fixed values:
 * stageIndex 0 for NONE and STAGE_LIST, and a null profile for NONE.
 */
package co.priveza.deathspectate.editor.preview;

import co.priveza.deathspectate.model.DeathProfileKey;

public final class PreviewReturn {

    public enum Mode {
        NONE,
        STAGE_LIST,
        STAGE_EDIT
    }

    public final Mode mode;
    public final DeathProfileKey profile;
    public final int stageIndex;

    private PreviewReturn(Mode mode, DeathProfileKey profile, int stageIndex) {
        this.mode = mode == null ? Mode.NONE : mode;
        this.profile = profile;
        this.stageIndex = stageIndex;
    }

    public static PreviewReturn none() {
        return new PreviewReturn(Mode.NONE, null, 0);
    }

    public static PreviewReturn stageList(DeathProfileKey profile) {
        return new PreviewReturn(Mode.STAGE_LIST, profile, 0);
    }

    public static PreviewReturn stageEdit(DeathProfileKey profile, int stageIndex) {
        return new PreviewReturn(Mode.STAGE_EDIT, profile, stageIndex);
    }
}

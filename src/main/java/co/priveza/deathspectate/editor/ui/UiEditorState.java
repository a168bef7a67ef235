/*
 * Mutable editor state: the current view, chosen profile and page, starting at MAIN with no
 * profile on page 0. When pending is set, it names a text field to fill, with the profile and
 * entry index it belongs to; null means none.
 */
package co.priveza.deathspectate.editor.ui;

import co.priveza.deathspectate.model.DeathProfileKey;

public final class UiEditorState {

    public UiEditorView view = UiEditorView.MAIN;
    public DeathProfileKey profile = null;
    public int page = 0;

    public PendingInput pending = null;

    public static final class PendingInput {
        public final InputField field;
        public final DeathProfileKey profile;
        public final int entryIndex;

        public PendingInput(InputField field, DeathProfileKey profile, int entryIndex) {
            this.field = field;
            this.profile = profile;
            this.entryIndex = entryIndex;
        }
    }

    public enum InputField {
        ACTIONBAR_TEXT,
        BOSSBAR_TITLE,
        TITLE_TEXT,
        SUBTITLE_TEXT
    }
}

/*
 * Screens the editor UI can show; UiEditorState starts at MAIN.
 */
package co.priveza.deathspectate.editor.ui;

public enum UiEditorView {
    MAIN,
    TITLE_PROFILE_SELECT,
    TITLE_LIST
}

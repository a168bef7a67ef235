/*
 * Views an EditorHolder can carry to tag its inventory.
 */
package co.priveza.deathspectate.editor;

public enum EditorView {
    PROFILES,
    STAGES,
    STAGE_EDIT,
    TYPE_SELECT,
    ANCHORS
}

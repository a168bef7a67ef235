/*
 * Two modes held in EditorState.typeMode: ADD, the default, and CHANGE.
 */
package co.priveza.deathspectate.editor;

enum TypeSelectMode {
    ADD,
    CHANGE
}

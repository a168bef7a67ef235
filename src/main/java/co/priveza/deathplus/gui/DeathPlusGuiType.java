package co.priveza.deathplus.gui;

/**
 * Identifies menu pages for the Death+ settings GUI.
 */
public enum DeathPlusGuiType {
    /**
     * Page kinds carried by the GUI holder; each has its own builder in the manager.
     */
    MAIN,
    MESSAGES,
    SPECTATE
}

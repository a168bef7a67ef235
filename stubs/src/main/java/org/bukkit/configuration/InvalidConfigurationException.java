/** Stand-in for the host API: thrown when configuration text cannot be parsed. */
package org.bukkit.configuration;

/** Checked, so callers of load(...) must decide what a broken file means for them. */
public final class InvalidConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}

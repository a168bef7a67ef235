package org.bukkit.plugin;

/** Stand-in for the host API: a plugin.yml that can't be used. */
public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) {
        super(message);
    }
}

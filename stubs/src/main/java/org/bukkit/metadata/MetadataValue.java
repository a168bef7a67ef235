package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** Stand-in for the host API: one plug-in's metadata value, with Bukkit's lenient conversions. */
public interface MetadataValue {
    Object value();

    long asLong();

    boolean asBoolean();

    /** The value's toString(), or "" for null. */
    String asString();

    Plugin getOwningPlugin();
}

package org.bukkit.metadata;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** Stand-in for the host API: something plug-ins attach transient values to (one per plug-in per key). */
public interface Metadatable {
    /** Sets this plug-in's value for the key, replacing its earlier one. */
    void setMetadata(String metadataKey, MetadataValue newMetadataValue);

    /** Every plug-in's value for the key; empty when none. */
    List<MetadataValue> getMetadata(String metadataKey);

    boolean hasMetadata(String metadataKey);

    void removeMetadata(String metadataKey, Plugin owningPlugin);
}

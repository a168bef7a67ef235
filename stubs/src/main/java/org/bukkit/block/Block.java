package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

/** Stand-in for the host API: one block of a world. */
public interface Block {
    Material getType();

    Biome getBiome();

    Location getLocation();
}

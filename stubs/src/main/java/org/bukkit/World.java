package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** Stand-in for the host API: a world of blocks and entities. */
public interface World {
    String getName();

    List<Player> getPlayers();

    /** Entities whose position lies in the box of the given half-sizes around the location. */
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    Block getBlockAt(int x, int y, int z);

    int getMinHeight();

    int getMaxHeight();

    <T> boolean setGameRule(GameRule<T> rule, T newValue);

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);

    RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance,
            Predicate<? super Entity> filter);
}

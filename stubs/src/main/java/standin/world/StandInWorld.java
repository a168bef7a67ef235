/*
 * A flat world with a fixed layout and fixed heights, where blocks exist only as positions whose
 * type is read when asked, unlike a Bukkit server, whose worlds are generated and whose height
 * limits depend on the dimension.
 */
package standin.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Stand-in server: the world. A flat floor (stone up to y 62, grass at 63, air above) changed by
 * setBlock; every biome PLAINS; its entities, players included.
 */
public final class StandInWorld implements World {
    private record Pos(int x, int y, int z) {
    }

    private final String name;
    private final Map<Pos, Material> blocks = new HashMap<>();
    private final List<StandInEntity> entities = new ArrayList<>();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();

    public StandInWorld(String name) {
        this.name = name;
        gameRules.put(GameRule.DO_IMMEDIATE_RESPAWN, false);
    }

    @Override
    public String getName() {
        return name;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    /** Every entity in the world, players included. */
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (StandInEntity e : entities) if (e instanceof Player p) players.add(p);
        return players;
    }

    void add(StandInEntity entity) {
        if (!entities.contains(entity)) entities.add(entity);
        entity.inWorld = true;
    }

    void remove(StandInEntity entity) {
        entities.remove(entity);
        entity.inWorld = false;
    }

    /** Entities whose box overlaps the box of half-sizes x, y, z around the location. */
    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (StandInEntity e : entities) {
            Location at = e.getLocation();
            double half = e.width() / 2;
            if (at.getX() + half >= location.getX() - x && at.getX() - half <= location.getX() + x
                    && at.getY() + e.height() >= location.getY() - y && at.getY() <= location.getY() + y
                    && at.getZ() + half >= location.getZ() - z && at.getZ() - half <= location.getZ() + z) {
                found.add(e);
            }
        }
        return found;
    }

    public void setBlock(int x, int y, int z, Material type) {
        if (!type.isBlock()) throw new IllegalArgumentException(type + " is not a block");
        blocks.put(new Pos(x, y, z), type);
    }

    Material typeAt(int x, int y, int z) {
        Material set = blocks.get(new Pos(x, y, z));
        if (set != null) return set;
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.VOID_AIR;
        if (y < 63) return Material.STONE;
        return y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public int getMinHeight() {
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
        if (rule == null || newValue == null) throw new IllegalArgumentException("GameRule and value cannot be null");
        gameRules.put(rule, newValue);
        return true;
    }

    public <T> T getGameRuleValue(GameRule<T> rule) {
        // Only DO_IMMEDIATE_RESPAWN is preset, so any rule never set gives null here, unlike a
        // Bukkit server, which returns the rule's current value.
        return rule.getType().cast(gameRules.get(rule));
    }

    /** Steps along the ray in 0.1-block steps to the first solid block (or fluid, unless NEVER). */
    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        if (maxDistance < 0 || direction.lengthSquared() == 0) return null;
        Vector dir = direction.clone().normalize();
        // ignorePassableBlocks is ignored, and under SOURCE_ONLY any water or lava stops the ray,
        // unlike Bukkit, which honours the flag and there hits only fluid sources. The 0.1-block
        // steps can also skip a block the ray only clips at a corner.
        for (double t = 0; t <= maxDistance; t += 0.1) {
            Vector p = start.toVector().add(dir.clone().multiply(t));
            int bx = (int) Math.floor(p.getX());
            int by = (int) Math.floor(p.getY());
            int bz = (int) Math.floor(p.getZ());
            Material type = typeAt(bx, by, bz);
            boolean fluid = type == Material.WATER || type == Material.LAVA;
            if (type.isSolid() || (fluid && fluidCollisionMode != FluidCollisionMode.NEVER)) {
                return new RayTraceResult(p, getBlockAt(bx, by, bz));
            }
        }
        return null;
    }

    /** The nearest entity (passing the filter) whose box the ray enters within maxDistance. */
    @Override
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance,
            Predicate<? super Entity> filter) {
        if (maxDistance < 0 || direction.lengthSquared() == 0) return null;
        Vector dir = direction.clone().normalize();
        Vector from = start.toVector();
        StandInEntity nearest = null;
        double nearestT = Double.MAX_VALUE;
        for (StandInEntity e : new ArrayList<>(entities)) {
            if (filter != null && !filter.test(e)) continue;
            Location at = e.getLocation();
            double half = e.width() / 2;
            double[] min = {at.getX() - half, at.getY(), at.getZ() - half};
            double[] max = {at.getX() + half, at.getY() + e.height(), at.getZ() + half};
            double t = entry(new double[] {from.getX(), from.getY(), from.getZ()},
                    new double[] {dir.getX(), dir.getY(), dir.getZ()}, min, max);
            if (t >= 0 && t <= maxDistance && t < nearestT) {
                nearest = e;
                nearestT = t;
            }
        }
        return nearest == null ? null : new RayTraceResult(from.add(dir.multiply(nearestT)), nearest);
    }

    /** Slab test: the distance at which the ray enters the box (0 when it starts inside), or -1. */
    private static double entry(double[] o, double[] d, double[] min, double[] max) {
        double tMin = 0;
        double tMax = Double.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-12) {
                if (o[i] < min[i] || o[i] > max[i]) return -1;
                continue;
            }
            double t1 = (min[i] - o[i]) / d[i];
            double t2 = (max[i] - o[i]) / d[i];
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) return -1;
        }
        return tMin;
    }

    @Override
    public String toString() {
        return "StandInWorld{name=" + name + "}";
    }

    /** A block position; its type is read from the world each time. */
    private record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
        @Override
        public Material getType() {
            return world.typeAt(x, y, z);
        }

        @Override
        public Biome getBiome() {
            // Always PLAINS at any position, unlike a server, where the biome depends on the
            // generated world.
            return Biome.PLAINS;
        }

        @Override
        public Location getLocation() {
            return new Location(world, x, y, z);
        }

        @Override
        public String toString() {
            return "StandInBlock{" + getType() + " at " + x + "," + y + "," + z + "}";
        }
    }
}

package standin.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

import standin.Out;

/** Stand-in server: what every entity has (position, name, tags, metadata, data, damage state). */
public abstract class StandInEntity implements Entity {
    private final UUID uuid;
    private final EntityType type;
    private Location location;
    private String customName;
    private final Set<String> tags = new LinkedHashSet<>();
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    private final StandInPersistentDataContainer data = new StandInPersistentDataContainer();
    private final Entity.Spigot spigot = new Entity.Spigot();
    private boolean invulnerable;
    private float fallDistance;
    private EntityDamageEvent lastDamageCause;
    /** Set by Game: dead, and whether the entity is in its world (spawned and not removed). */
    boolean dead;
    boolean inWorld;

    protected StandInEntity(UUID uuid, EntityType type, Location location) {
        this.uuid = uuid;
        this.type = type;
        this.location = location.clone();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public boolean isValid() {
        return inWorld && !dead;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    /** Moves the entity; printed only when Out.verbose is on, since cinematics teleport every tick. */
    @Override
    public boolean teleport(Location to) {
        if (to == null || to.getWorld() == null) {
            throw new IllegalArgumentException("location and its world cannot be null");
        }
        // Only an entity that is not in its world is refused here; Bukkit also refuses to teleport
        // an entity that carries passengers, which this stub does not model.
        if (!inWorld) return false;
        location = to.clone();
        if (Out.verbose) Out.println("[teleport] " + getName() + " -> " + Game.where(location));
        return true;
    }

    /** Places the entity without printing (spawn, respawn). */
    void moveTo(Location to) {
        location = to.clone();
    }

    @Override
    public Set<String> getScoreboardTags() {
        return tags;
    }

    @Override
    public boolean addScoreboardTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    @Override
    public boolean removeScoreboardTag(String tag) {
        return tags.remove(tag);
    }

    @Override
    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        invulnerable = flag;
    }

    @Override
    public float getFallDistance() {
        return fallDistance;
    }

    public void setFallDistance(float distance) {
        fallDistance = distance;
    }

    @Override
    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public void setLastDamageCause(EntityDamageEvent event) {
        lastDamageCause = event;
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String name) {
        customName = name;
    }

    /** The custom name, else the type's name ("Zombified Piglin"). */
    @Override
    public String getName() {
        return customName != null ? customName : typeName(type);
    }

    /** Entities other than players ignore messages, as on a server. */
    @Override
    public void sendMessage(String message) {
    }

    @Override
    public Entity.Spigot spigot() {
        return spigot;
    }

    /**
     * Asks only isOp, which is false for every entity here, so every node is refused. Bukkit's
     * permission base would grant a node that is registered with a true default.
     */
    @Override
    public boolean hasPermission(String name) {
        return isOp();
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change op value for an entity");
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        List<MetadataValue> values = metadata.get(key);
        return values == null ? List.of() : List.copyOf(values);
    }

    @Override
    public boolean hasMetadata(String key) {
        List<MetadataValue> values = metadata.get(key);
        return values != null && !values.isEmpty();
    }

    @Override
    public void removeMetadata(String key, Plugin owningPlugin) {
        List<MetadataValue> values = metadata.get(key);
        if (values == null) return;
        values.removeIf(v -> v.getOwningPlugin() == owningPlugin);
        if (values.isEmpty()) metadata.remove(key);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** Width of the entity's box, in blocks. */
    double width() {
        // A fixed table by type, not the entity's real box: any type that is not listed, such as a
        // slime or a ghast, gets 0.6 wide here and 1.8 tall in height().
        return switch (type) {
            case ARMOR_STAND, ARROW, TRIDENT -> 0.5;
            case SNOWBALL, EGG, ENDER_PEARL, SMALL_FIREBALL, WITHER_SKULL -> 0.3125;
            case TNT -> 0.98;
            case FIREBALL, DRAGON_FIREBALL -> 1.0;
            case SPIDER, IRON_GOLEM -> 1.4;
            default -> 0.6;
        };
    }

    /** Height of the entity's box, in blocks. */
    double height() {
        return switch (type) {
            case ARMOR_STAND -> 1.975;
            case CREEPER -> 1.7;
            case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER, ZOMBIFIED_PIGLIN, VILLAGER -> 1.95;
            case SKELETON, STRAY, BOGGED -> 1.99;
            case ENDERMAN -> 2.9;
            case IRON_GOLEM -> 2.7;
            case SPIDER -> 0.9;
            case ARROW, TRIDENT -> 0.5;
            case SNOWBALL, EGG, ENDER_PEARL, SMALL_FIREBALL, WITHER_SKULL -> 0.3125;
            case TNT -> 0.98;
            case FIREBALL, DRAGON_FIREBALL -> 1.0;
            default -> 1.8;
        };
    }

    /** "ZOMBIFIED_PIGLIN" as "Zombified Piglin"; lit TNT is "Primed TNT", as in the game. */
    static String typeName(EntityType type) {
        if (type == EntityType.TNT) return "Primed TNT";
        StringBuilder out = new StringBuilder();
        for (String part : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + type + " " + getName() + "}";
    }
}

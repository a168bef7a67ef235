package standin.world;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Stand-in server: a persistent data container; each value remembers its primitive type, as NBT tags do. */
public final class StandInPersistentDataContainer implements PersistentDataContainer {
    private record Tag(Class<?> type, Object value) {
    }

    private final Map<NamespacedKey, Tag> tags = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("The key, type and value cannot be null");
        }
        // Stores the complex value as given, and get casts it back. Bukkit's container stores
        // type.toPrimitive(value) and get calls fromPrimitive, so a custom PersistentDataType's
        // conversion never runs here.
        tags.put(key, new Tag(type.getPrimitiveType(), value));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        if (key == null || type == null) throw new IllegalArgumentException("The key and type cannot be null");
        Tag tag = tags.get(key);
        if (tag == null) return null;
        if (tag.type() != type.getPrimitiveType()) {
            throw new IllegalArgumentException("The found tag instance (" + tag.type().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        return type.getComplexType().cast(tag.value());
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Tag tag = tags.get(key);
        return tag != null && tag.type() == type.getPrimitiveType();
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return Set.copyOf(tags.keySet());
    }

    /** A separate container with the same values (they are immutable). */
    StandInPersistentDataContainer copy() {
        StandInPersistentDataContainer copy = new StandInPersistentDataContainer();
        copy.tags.putAll(tags);
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandInPersistentDataContainer other && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tags);
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}

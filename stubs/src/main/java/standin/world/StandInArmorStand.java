package standin.world;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;

/** Stand-in server: an armour stand (corpse plug-ins use them as bodies). */
public final class StandInArmorStand extends StandInLivingEntity implements ArmorStand {
    public StandInArmorStand(UUID uuid, Location location) {
        super(uuid, EntityType.ARMOR_STAND, location);
    }
}

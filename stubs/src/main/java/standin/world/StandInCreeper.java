package standin.world;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EntityType;

/** Stand-in server: a creeper; Game.explode removes it once it has blown up. */
public final class StandInCreeper extends StandInLivingEntity implements Creeper {
    public StandInCreeper(UUID uuid, Location location) {
        super(uuid, EntityType.CREEPER, location);
    }
}

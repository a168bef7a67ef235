package standin.world;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TNTPrimed;

/** Stand-in server: lit TNT and who lit it; Game.explode removes it once it has blown up. */
public final class StandInTNTPrimed extends StandInEntity implements TNTPrimed {
    private Entity source;

    public StandInTNTPrimed(UUID uuid, Location location) {
        super(uuid, EntityType.TNT, location);
    }

    @Override
    public Entity getSource() {
        return source;
    }

    public void setSource(Entity source) {
        this.source = source;
    }
}

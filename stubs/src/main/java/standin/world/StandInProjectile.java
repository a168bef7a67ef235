/*
 * Each modelled projectile type gets its own small class that implements the matching Bukkit
 * interface, and create picks the class for an EntityType. The shooter is only stored and returned
 * here, with nothing else attached to it.
 */
package standin.world;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.DragonFireball;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.Trident;
import org.bukkit.entity.WitherSkull;
import org.bukkit.projectiles.ProjectileSource;

/** Stand-in server: a projectile and its shooter, with one small class per projectile interface. */
public abstract class StandInProjectile extends StandInEntity implements Projectile {
    private ProjectileSource shooter;

    StandInProjectile(UUID uuid, EntityType type, Location location) {
        super(uuid, type, location);
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }

    public void setShooter(ProjectileSource source) {
        shooter = source;
    }

    /** The projectile class for the type, or null when the type is not a modelled projectile. */
    static StandInProjectile create(EntityType type, UUID uuid, Location at) {
        return switch (type) {
            case ARROW -> new StandInArrow(uuid, at);
            case TRIDENT -> new StandInTrident(uuid, at);
            case FIREBALL -> new StandInFireball(uuid, at);
            case SMALL_FIREBALL -> new StandInSmallFireball(uuid, at);
            case DRAGON_FIREBALL -> new StandInDragonFireball(uuid, at);
            case WITHER_SKULL -> new StandInWitherSkull(uuid, at);
            case SNOWBALL -> new StandInSnowball(uuid, at);
            case EGG -> new StandInEgg(uuid, at);
            case ENDER_PEARL -> new StandInEnderPearl(uuid, at);
            default -> null;
        };
    }

    public static final class StandInArrow extends StandInProjectile implements Arrow {
        StandInArrow(UUID uuid, Location at) {
            super(uuid, EntityType.ARROW, at);
        }
    }

    public static final class StandInTrident extends StandInProjectile implements Trident {
        StandInTrident(UUID uuid, Location at) {
            super(uuid, EntityType.TRIDENT, at);
        }
    }

    public static final class StandInFireball extends StandInProjectile implements Fireball {
        StandInFireball(UUID uuid, Location at) {
            super(uuid, EntityType.FIREBALL, at);
        }
    }

    public static final class StandInSmallFireball extends StandInProjectile implements SmallFireball {
        StandInSmallFireball(UUID uuid, Location at) {
            super(uuid, EntityType.SMALL_FIREBALL, at);
        }
    }

    public static final class StandInDragonFireball extends StandInProjectile implements DragonFireball {
        StandInDragonFireball(UUID uuid, Location at) {
            super(uuid, EntityType.DRAGON_FIREBALL, at);
        }
    }

    public static final class StandInWitherSkull extends StandInProjectile implements WitherSkull {
        StandInWitherSkull(UUID uuid, Location at) {
            super(uuid, EntityType.WITHER_SKULL, at);
        }
    }

    public static final class StandInSnowball extends StandInProjectile implements Snowball {
        StandInSnowball(UUID uuid, Location at) {
            super(uuid, EntityType.SNOWBALL, at);
        }
    }

    public static final class StandInEgg extends StandInProjectile implements Egg {
        StandInEgg(UUID uuid, Location at) {
            super(uuid, EntityType.EGG, at);
        }
    }

    public static final class StandInEnderPearl extends StandInProjectile implements EnderPearl {
        StandInEnderPearl(UUID uuid, Location at) {
            super(uuid, EntityType.ENDER_PEARL, at);
        }
    }
}

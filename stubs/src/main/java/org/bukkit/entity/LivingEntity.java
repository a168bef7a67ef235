package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/** Stand-in for the host API: an entity with health, effects and equipment. */
public interface LivingEntity extends Entity, ProjectileSource {
    Location getEyeLocation();

    EntityEquipment getEquipment();

    /** The player who last hurt this entity, or null. */
    Player getKiller();

    PotionEffect getPotionEffect(PotionEffectType type);

    /** Deprecated in Bukkit: the force flag is ignored and the effect replaces any of its type. */
    @Deprecated
    boolean addPotionEffect(PotionEffect effect, boolean force);

    void removePotionEffect(PotionEffectType type);

    boolean isInvisible();

    boolean isCollidable();

    void setCollidable(boolean collidable);
}

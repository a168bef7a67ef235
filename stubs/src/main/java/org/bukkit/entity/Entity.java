package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;

/** Stand-in for the host API: any entity in a world. */
public interface Entity extends Metadatable, CommandSender, Nameable, PersistentDataHolder {
    Location getLocation();

    World getWorld();

    UUID getUniqueId();

    EntityType getType();

    /** Alive and still in its world. */
    boolean isValid();

    boolean isDead();

    boolean teleport(Location location);

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    boolean removeScoreboardTag(String tag);

    boolean isInvulnerable();

    void setInvulnerable(boolean flag);

    float getFallDistance();

    EntityDamageEvent getLastDamageCause();

    @Override
    Spigot spigot();

    /** Spigot's extras for entities. */
    class Spigot extends CommandSender.Spigot {
    }
}

package org.bukkit.damage;

import org.bukkit.entity.Entity;

/** Stand-in for the host API: who caused a hit (the shooter) and what struck (the arrow). */
public interface DamageSource {
    /** The entity responsible, e.g. the shooter of an arrow; null for environmental damage. */
    Entity getCausingEntity();

    /** The entity that struck, e.g. the arrow itself; null for environmental damage. */
    Entity getDirectEntity();
}

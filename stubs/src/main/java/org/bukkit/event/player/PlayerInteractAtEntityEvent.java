package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Stand-in for the host API: a player right-clicks a point on an entity (fired before
 * PlayerInteractEntityEvent). It shares PlayerInteractEntityEvent's HandlerList.
 */
public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {
    public PlayerInteractAtEntityEvent(Player who) {
        super(who);
    }
}

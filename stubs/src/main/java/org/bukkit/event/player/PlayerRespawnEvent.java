package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** Stand-in for the host API: a dead player respawns; listeners may move the respawn point. */
public class PlayerRespawnEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();
    private Location respawnLocation;

    /**
     * Bukkit's event also tells bed and anchor spawns and a respawn reason; this stub keeps only
     * the location.
     */
    public PlayerRespawnEvent(Player respawnPlayer, Location respawnLocation) {
        super(respawnPlayer);
        this.respawnLocation = respawnLocation;
    }

    public Location getRespawnLocation() {
        return respawnLocation;
    }

    public void setRespawnLocation(Location respawnLocation) {
        if (respawnLocation == null) throw new IllegalArgumentException("Respawn location can not be null");
        if (respawnLocation.getWorld() == null) throw new IllegalArgumentException("Respawn world can not be null");
        this.respawnLocation = respawnLocation;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}

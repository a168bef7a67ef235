package org.bukkit.event.entity;

import org.bukkit.entity.Player;

/**
 * Stand-in for the host API: a player died. As in Bukkit it has no HandlerList of its own, so
 * EntityDeathEvent listeners get it too.
 */
public class PlayerDeathEvent extends EntityDeathEvent {
    private String deathMessage;

    public PlayerDeathEvent(Player player, String deathMessage) {
        super(player);
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    public String getDeathMessage() {
        return deathMessage;
    }

    /** Null or "" means no death message is broadcast. */
    public void setDeathMessage(String deathMessage) {
        this.deathMessage = deathMessage;
    }
}

package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;

/** Stand-in for the host API: a connected player. */
public interface Player extends HumanEntity, OfflinePlayer {
    String getDisplayName();

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void playSound(Location location, Sound sound, float volume, float pitch);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean value);

    @Override
    Spigot spigot();

    /** Spigot's extras for players: component messages in a chosen position, and respawning. */
    class Spigot extends Entity.Spigot {
        public void respawn() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(ChatMessageType position, BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}

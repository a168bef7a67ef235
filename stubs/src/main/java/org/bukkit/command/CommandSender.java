package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.permissions.Permissible;

/** Stand-in for the host API: whoever runs a command or is sent a message. */
public interface CommandSender extends Permissible {
    void sendMessage(String message);
    String getName();
    Spigot spigot();

    /** Spigot's component chat; senders that can't show components refuse, as on a server. */
    class Spigot {
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported by this sender");
        }

        public void sendMessage(BaseComponent component) {
            sendMessage(new BaseComponent[]{component});
        }
    }
}

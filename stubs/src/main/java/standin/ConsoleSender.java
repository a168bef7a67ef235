package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

/** Stand-in server: the console, which may run every command; what it is sent is printed and kept. */
public final class ConsoleSender implements CommandSender {
    private final List<String> messages = new ArrayList<>();

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        Out.println("[console] " + message.replaceAll("§[0-9a-fk-orx]", ""));
    }

    /** Every line the console was sent, with its colour codes. */
    public List<String> messages() {
        return messages;
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String name) { return true; }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean op) { throw new UnsupportedOperationException("The console is always op"); }
    @Override public Spigot spigot() { return new Spigot(); }
}

package org.bukkit.event;

/** Stand-in for the host API: something that happened, handed to listeners. */
public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();
}

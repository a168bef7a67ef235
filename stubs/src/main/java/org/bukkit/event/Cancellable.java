package org.bukkit.event;

/** Stand-in for the host API: an event a listener can cancel. */
public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}

package org.bukkit.permissions;

/** Stand-in for the host API: something that holds permissions. */
public interface Permissible {
    boolean hasPermission(String name);
    boolean isOp();
    void setOp(boolean op);
}

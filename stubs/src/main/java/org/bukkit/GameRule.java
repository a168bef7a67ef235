/*
 * Only DO_IMMEDIATE_RESPAWN is defined here, while Bukkit declares a constant for every game rule.
 */
package org.bukkit;

/** Stand-in for the host API: a typed world game rule. */
public final class GameRule<T> {
    public static final GameRule<Boolean> DO_IMMEDIATE_RESPAWN = new GameRule<>("doImmediateRespawn", Boolean.class);

    private final String name;
    private final Class<T> type;

    private GameRule(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }

    @Override
    public String toString() {
        return "GameRule{key=" + name + ", type=" + type + "}";
    }
}

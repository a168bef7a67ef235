/*
 * Keeps only the newest DamageInfo per player in a concurrent map and returns it only while it is
 * fresh. Age is measured against a counter that callers must advance through setCurrentTick; until
 * then it stays 0.
 */
package co.priveza.deathspectate.damage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class DamageTracker {

    private final Map<UUID, DamageInfo> lastDamage = new ConcurrentHashMap<>();
    private volatile long currentTick = 0L;

    public void setCurrentTick(long tick) { this.currentTick = tick; }
    public long getCurrentTick() { return currentTick; }

    public void record(UUID playerId, DamageInfo info) {
        if (playerId == null || info == null) return;
        lastDamage.put(playerId, info);
    }

    /**
     * At tick 100 with a limit of 5, a record from tick 95 is returned and one from tick 94 gives
     * null.
     */
    public DamageInfo getRecent(UUID playerId, long maxAgeTicks) {
        DamageInfo info = lastDamage.get(playerId);
        if (info == null) return null;
        long age = currentTick - info.serverTick;
        if (age < 0 || age > maxAgeTicks) return null;
        return info;
    }

    public void clear(UUID playerId) {
        if (playerId != null) lastDamage.remove(playerId);
    }
}

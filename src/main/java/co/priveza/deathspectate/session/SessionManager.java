/*
 * Drives the death-spectate flow for each player. queueDeath stores a PendingDeath, startSession
 * turns one into a running DeathSession, and tickAll advances the running sessions and sends
 * finished ones to spawn. Two concurrent maps keyed by player UUID hold this state: deaths waiting
 * for a session, and sessions in progress. Players who go offline mid-session are recorded in the
 * data store so that join handling can redirect them. reloadSettings, which the constructor also
 * calls, rebuilds the camera engine, spawn point and respawn flags from config and reapplies the
 * immediate-respawn gamerule to every loaded world.
 */
package co.priveza.deathspectate.session;

import co.priveza.deathspectate.DeathSpectateModule;
import co.priveza.deathspectate.camera.CameraEngine;
import co.priveza.deathspectate.config.ProfileManager;
import co.priveza.deathspectate.damage.DamageInfo;
import co.priveza.deathspectate.damage.DamageTracker;
import co.priveza.deathspectate.integration.CorpseLocator;
import co.priveza.deathspectate.model.CameraProfile;
import co.priveza.deathspectate.model.DeathProfileKey;
import co.priveza.deathspectate.storage.DataStore;
import co.priveza.deathspectate.ui.TitlePool;
import co.priveza.deathspectate.ui.UISettings;
import co.priveza.deathspectate.util.SpigotUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class SessionManager {

    private final DeathSpectateModule module;
    private final ProfileManager profileManager;
    private final DamageTracker damageTracker;
    private final CorpseLocator corpseLocator;
    private final TitlePool titlePool;
    private final UISettings uiSettings;
    private final DataStore dataStore;

    // Swapped on reload; new sessions pick up the current engine.
    private volatile CameraEngine cameraEngine;

    /**
     * An entry stays until tickAll sees it complete or its player offline, or until endSessionNow
     * removes it.
     */
    private final Map<UUID, DeathSession> active = new ConcurrentHashMap<>();

    // Pending deaths captured on death; consumed later when the session starts.
    private final Map<UUID, PendingDeath> pending = new ConcurrentHashMap<>();

    /**
     * Null when the configured world was not loaded at the last reload; handed to each new session
     * as it is.
     */
    private volatile Location spawnLocation;
    private volatile boolean forceInstantRespawn = true;
    private volatile boolean forceSurvivalOnEnd = true;

    public SessionManager(
            DeathSpectateModule module,
            ProfileManager profileManager,
            DamageTracker damageTracker,
            CorpseLocator corpseLocator,
            TitlePool titlePool,
            UISettings uiSettings,
            DataStore dataStore
    ) {
        this.module = module;
        this.profileManager = profileManager;
        this.damageTracker = damageTracker;
        this.corpseLocator = corpseLocator;
        this.titlePool = titlePool;
        this.uiSettings = uiSettings;
        this.dataStore = dataStore;
        reloadSettings();
    }

    public void reloadSettings() {
        FileConfiguration cfg = module.getConfig();
        // With no config, an empty one is used so every default below applies.
        if (cfg == null) cfg = new YamlConfiguration();

        // Rebuild camera engine from current config snapshot so new sessions use fresh defaults.
        this.cameraEngine = new CameraEngine(cfg);
        this.forceInstantRespawn = cfg.getBoolean("respawn.forceInstantRespawn", true);
        this.forceSurvivalOnEnd = cfg.getBoolean("respawn.forceSurvivalOnEnd", true);

        String wName = cfg.getString("respawn.spawn.world", "world");
        double x = cfg.getDouble("respawn.spawn.x", 0.5);
        double y = cfg.getDouble("respawn.spawn.y", 80.0);
        double z = cfg.getDouble("respawn.spawn.z", 0.5);
        float yaw = (float) cfg.getDouble("respawn.spawn.yaw", 0.0);
        float pitch = (float) cfg.getDouble("respawn.spawn.pitch", 0.0);

        // The world is looked up only here; if it loads later, spawnLocation stays null until the
        // next reload.
        if (Bukkit.getWorld(wName) != null) {
            this.spawnLocation = new Location(Bukkit.getWorld(wName), x, y, z, yaw, pitch);
        } else {
            this.spawnLocation = null;
        }

        // Keep server-wide behavior aligned with module-level instant respawn expectation, both
        // ways: turning it off brings the respawn screen back.
        applyImmediateRespawnGameruleAllWorlds();
    }

    private void applyImmediateRespawnGameruleAllWorlds() {
        try {
            for (World w : Bukkit.getWorlds()) {
                if (w == null) continue;
                // Writes the flag's current value, so turning forceInstantRespawn off sets false
                // in every loaded world.
                w.setGameRule(GameRule.DO_IMMEDIATE_RESPAWN, forceInstantRespawn);
            }
        } catch (Throwable ignored) {
            // Failures setting the gamerule are ignored.
        }
    }

    /**
     * Always sets true, and runs only while instant respawn is on, so it also covers a death world
     * loaded after the last reload.
     */
    private void applyImmediateRespawnGamerule(World world) {
        if (world == null) return;
        try {
            world.setGameRule(GameRule.DO_IMMEDIATE_RESPAWN, true);
        } catch (Throwable ignored) {
        }
    }

    public boolean isLocked(UUID playerId) {
        DeathSession s = active.get(playerId);
        // A completed session that is still in the map does not lock the player.
        return s != null && !s.isComplete();
    }

    public int getActiveCount() {
        return active.size();
    }

    // -----------------------------
    // Death events -> pending session
    // -----------------------------

    public void queueDeath(Player player, Location deathLocation, DeathProfileKey key, DamageInfo info) {
        if (player == null || deathLocation == null) return;
        UUID playerId = player.getUniqueId();
        // The bypass also discards any earlier pending death for this player.
        if (module.isSpectateBypassEnabled(playerId)) {
            // Bypass list exempts this player from all spectate behavior.
            pending.remove(playerId);
            return;
        }

        CameraProfile profile = profileManager.getProfile(key);
        DeathContext ctx = DeathContext.from(key, deathLocation.clone(), info);
        // A second death before the first is consumed replaces the earlier pending entry.
        pending.put(playerId, new PendingDeath(ctx, profile));

        // If instant respawn is on, force the respawn on the next tick.
        if (forceInstantRespawn) {
            applyImmediateRespawnGamerule(deathLocation.getWorld());
            // Waits one tick and respawns only if the player is still dead, so a player who
            // already respawned is left alone.
            Bukkit.getScheduler().runTaskLater(module.owningPlugin(), () -> {
                if (player.isDead()) SpigotUtil.forceRespawn(player);
            }, 1L);
        }
    }

    public boolean hasPending(UUID playerId) {
        return pending.containsKey(playerId);
    }

    public PendingDeath consumePending(UUID playerId) {
        if (playerId == null) return null;
        return pending.remove(playerId);
    }

    public void startSession(UUID playerId, PendingDeath pd) {
        if (playerId == null || pd == null) return;
        // A start for a player whose session is still in the map does nothing, and the given
        // pending death is not used.
        if (active.containsKey(playerId)) return; // already running

        // The engine and spawn point are read now, so a reload affects only sessions started after
        // it.
        DeathSession session = new DeathSession(
                module,
                playerId,
                pd.profile,
                pd.ctx,
                cameraEngine,
                uiSettings,
                titlePool,
                corpseLocator,
                spawnLocation
        );

        // The session is registered before start() runs.
        active.put(playerId, session);
        session.start();
    }

    // -----------------------------
    // Tick loop
    // -----------------------------

    public void tickAll(long tick) {
        // The damage tracker gets the new tick number before any session ticks.
        damageTracker.setCurrentTick(tick);

        // Removing through the iterator drops the entry from the concurrent map itself.
        Iterator<Map.Entry<UUID, DeathSession>> it = active.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, DeathSession> e = it.next();
            UUID id = e.getKey();
            DeathSession s = e.getValue();

            Player p = Bukkit.getPlayer(id);
            if (p == null || !p.isOnline()) {
                // Player left server mid-cinematic. Mark for forced spawn-to-world on next join.
                markForceSpawn(id);
                it.remove();
                continue;
            }

            s.tick();

            // Completion is checked right after the tick, so a session that finishes this tick
            // ends on the same tick.
            if (s.isComplete()) {
                s.endAndSendToSpawn(forceSurvivalOnEnd);
                it.remove();
            }
        }
    }

    public void endSessionNow(UUID playerId) {
        // Clears both maps; calling it for a player with no session or pending death does nothing
        // harmful.
        DeathSession s = active.remove(playerId);
        if (s != null) s.endAndSendToSpawn(forceSurvivalOnEnd);
        pending.remove(playerId);
    }

    // -----------------------------
    // Join handling
    // -----------------------------

    public boolean isForceSpawn(UUID playerId) {
        if (playerId == null) return false;
        return dataStore.getForceSpawnPlayers().contains(playerId);
    }

    /**
     * Marks a player as pending forced spawn redirection on their next join.
     */
    public void markForceSpawn(UUID playerId) {
        if (playerId == null) return;
        // Read, change and write back, so the data store holds the updated set.
        Set<UUID> set = dataStore.getForceSpawnPlayers();
        set.add(playerId);
        dataStore.setForceSpawnPlayers(set);
    }

    /**
     * Clears pending forced-spawn marker after redirect/join handling.
     */
    public void clearForceSpawn(UUID playerId) {
        if (playerId == null) return;
        Set<UUID> set = dataStore.getForceSpawnPlayers();
        // Writes back only when the player was actually in the set.
        if (set.remove(playerId)) dataStore.setForceSpawnPlayers(set);
    }

    public Location getSpawnLocation() {
        return spawnLocation;
    }

    /**
     * Pairs a death's context with the profile looked up when the death was queued, until
     * startSession uses it.
     */
    public static final class PendingDeath {
        public final DeathContext ctx;
        public final CameraProfile profile;

        public PendingDeath(DeathContext ctx, CameraProfile profile) {
            this.ctx = ctx;
            this.profile = profile;
        }
    }
}

/*
 * Runs one player's death-spectate camera from the moment of death until the player is sent back
 * to spawn. start() records the player's position and any existing Speed effect, shows the title
 * and boss bar, tags the player, applies the screen effect and sound, switches to spectator mode
 * and may snap to a killer-first shot. Each tick() call updates the countdown, retries the corpse
 * lookup and resolves corpse and killer positions. It then either holds the killer-first shot or
 * picks the profile stage by elapsed ticks, asks CameraEngine for a camera location, smooths it
 * and teleports the player there. State carried between calls includes the last applied camera,
 * the last resolved killer position and the current stage's start and anchors. The caller runs
 * start() once, then tick() until isComplete(), then endAndSendToSpawn() to undo the effects, tags
 * and game mode change.
 */
package co.priveza.deathspectate.session;

import co.priveza.deathspectate.DeathSpectateModule;
import co.priveza.deathspectate.camera.CameraEngine;
import co.priveza.deathspectate.camera.CameraMath;
import co.priveza.deathspectate.integration.CorpseLocator;
import co.priveza.deathspectate.model.CameraProfile;
import co.priveza.deathspectate.model.CameraStage;
import co.priveza.deathspectate.model.StageType;
import co.priveza.deathspectate.ui.TitlePool;
import co.priveza.deathspectate.ui.UISettings;
import co.priveza.deathspectate.util.Text;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class DeathSession {

    /**
     * Scoreboard tag added to the player in start() and removed in endAndSendToSpawn(), so the
     * spectating state can be seen on the player while the session runs.
     */
    private static final String DEATHSPECTATE_ACTIVE_TAG = "deathplus_spectating";
    /**
     * Metadata key with the same text as the tag, set only when the module exposes an owning
     * plugin, because Bukkit metadata must be bound to a plugin.
     */
    private static final String DEATHSPECTATE_ACTIVE_METADATA = "deathplus_spectating";
    /**
     * May be null; the constructor, the transition effects, the metadata calls and the end cleanup
     * all check for this before reading config or the plugin.
     */
    private final DeathSpectateModule module;

    private final UUID playerId;
    private final CameraProfile profile;
    private final DeathContext ctx;
    private final CameraEngine cameraEngine;
    private final UISettings uiSettings;
    private final TitlePool titlePool;
    private final CorpseLocator corpseLocator;
    /**
     * When null, endAndSendToSpawn skips the teleport and leaves the player where the camera last
     * put them.
     */
    private final Location spawnLocation;

    /**
     * Stays null when the boss bar is disabled, and is set back to null once the session ends, so
     * later calls neither update nor remove it again.
     */
    private BossBar bossBar;
    /**
     * Counts tick() calls that found the player online, including the early return during the
     * killer-first shot; stage selection and isComplete both measure against it.
     */
    private int elapsedTicks = 0;

    // Stage progress
    private int currentStageIndex = -1;
    /**
     * Absolute tick, counted from session start, at which the current stage begins; tick()
     * subtracts it from elapsedTicks to get the position inside the stage.
     */
    private int currentStageStartTick = 0;
    /**
     * Camera location captured when the current stage began, handed to CameraEngine as the stage's
     * starting point.
     */
    private Location stageStartCam = null;
    /**
     * Last location the player was teleported to; it is the origin for smoothing and the source of
     * stageStartCam. start() seeds it with the player's death-time position.
     */
    private Location lastAppliedCam = null;
    /**
     * Killer position returned on the previous tick; getKillerLocation uses it as a fallback for
     * implausible positions and as the origin for limiting large jumps.
     */
    private Location lastResolvedKillerLoc = null;

    // Per-stage anchors (assigned on stage change)
    private Double stageAnchorBaseAngleRad = null;
    /**
     * Unit horizontal direction, set only for the two pan stage types and null otherwise.
     */
    private org.bukkit.util.Vector stageAnchorDir = null;

    // Optional camera smoothing
    private final boolean smoothingEnabled;
    /**
     * Fraction of the remaining gap covered on each smoothed tick, clamped to 0..1 in the
     * constructor.
     */
    private final double smoothingAlpha;
    /**
     * Upper bound in blocks on each smoothed position step, never below 0.05 so the camera always
     * moves when alpha allows it.
     */
    private final double smoothingMaxDistancePerTick;

    private final boolean killerFirstEnabled;
    private final boolean killerFirstProjectileDeaths;
    private final boolean killerFirstPlayerKillers;
    private final int killerFirstTicks;
    private final double killerFirstRadius;
    private final double killerFirstHeight;

    private ArmorStand corpseStand = null;
    /**
     * Remaining corpse lookup attempts; tick() spends one per call until a stand is found or the
     * count reaches zero.
     */
    private int corpseRetryTicksLeft;

    // Restore state
    private PotionEffect previousSpeed = null;
    /**
     * Holds only the effect types the player already had when the transition effect overwrote
     * them, with their old values, so they can be put back at the end.
     */
    private final java.util.Map<PotionEffectType, PotionEffect> previousTransitionEffects = new java.util.HashMap<>();

    public DeathSession(
            DeathSpectateModule module,
            UUID playerId,
            CameraProfile profile,
            DeathContext ctx,
            CameraEngine cameraEngine,
            UISettings uiSettings,
            TitlePool titlePool,
            CorpseLocator corpseLocator,
            Location spawnLocation
    ) {
        this.module = module;
        this.playerId = playerId;
        this.profile = profile;
        this.ctx = ctx;
        this.cameraEngine = cameraEngine;
        this.uiSettings = uiSettings;
        this.titlePool = titlePool;
        this.corpseLocator = corpseLocator;
        this.spawnLocation = spawnLocation;

        // With no module or no config, an empty YamlConfiguration stands in, so every read below
        // returns its default value.
        FileConfiguration cfg = module == null ? null : module.getConfig();
        if (cfg == null) {
            cfg = new org.bukkit.configuration.file.YamlConfiguration();
        }
        this.smoothingEnabled = cfg.getBoolean("camera.smoothing.enabled", true);
        // Out-of-range alpha values are pinned, for example 1.5 becomes 1.0 and -0.2 becomes 0.0;
        // an alpha of 0 freezes the smoothed position.
        this.smoothingAlpha = clamp01(cfg.getDouble("camera.smoothing.alpha", 0.12));
        this.smoothingMaxDistancePerTick = Math.max(0.05, cfg.getDouble("camera.smoothing.maxDistancePerTick", 0.55));
        this.killerFirstEnabled = cfg.getBoolean("camera.killerFirst.enabled", true);
        this.killerFirstProjectileDeaths = cfg.getBoolean("camera.killerFirst.projectileDeaths", true);
        this.killerFirstPlayerKillers = cfg.getBoolean("camera.killerFirst.playerKillers", true);
        // Negative durations become 0, and a duration of 0 makes shouldUseKillerFirstCamera return
        // false.
        this.killerFirstTicks = Math.max(0, cfg.getInt("camera.killerFirst.durationTicks", 8));
        // Minimums keep the killer-first camera at least 1.4 blocks from the killer and 0.8 blocks
        // above their feet, whatever the config says.
        this.killerFirstRadius = Math.max(1.4, cfg.getDouble("camera.killerFirst.radius", 3.0));
        this.killerFirstHeight = Math.max(0.8, cfg.getDouble("camera.killerFirst.height", 1.5));

        // Without a locator no retries are attempted and the death location is used as the corpse
        // position throughout.
        this.corpseRetryTicksLeft = corpseLocator == null ? 0 : corpseLocator.getRetryTicks();
    }

    private double clamp01(double v) {
        if (v < 0.0) return 0.0;
        if (v > 1.0) return 1.0;
        return v;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    /**
     * All timing is in ticks; the UI divides by 20 to show seconds.
     */
    public int getTotalTicks() {
        return profile.getTotalTicks();
    }

    public boolean isComplete() {
        return elapsedTicks >= getTotalTicks();
    }

    /**
     * Sets up the session; it must run before tick() so that lastAppliedCam and previousSpeed hold
     * the player's state from before the session.
     */
    public void start() {
        Player p = Bukkit.getPlayer(playerId);
        // An offline player gets no UI, tag, effects or game mode change; the session state stays
        // at its initial values.
        if (p == null) return;

        lastAppliedCam = p.getLocation().clone();
        // Read before any Speed boost is applied, so it captures the player's own effect or null.
        previousSpeed = p.getPotionEffect(PotionEffectType.SPEED);

        // Title
        if (uiSettings.showTitle) {
            TitlePool.TitleEntry t = titlePool.pick(ctx.profileKey);

            // Placeholders are filled before color codes are translated, so substituted values can
            // carry color codes too.
            java.util.Map<String, String> ph = buildPlaceholders(p);
            String title = Text.color(Text.applyPlaceholders(t.title, ph));
            String subtitle = Text.color(Text.applyPlaceholders(t.subtitle, ph));

            p.sendTitle(title, subtitle, uiSettings.titleFadeInTicks, uiSettings.titleStayTicks, uiSettings.titleFadeOutTicks);
        }

        // Boss bar
        if (uiSettings.bossbarEnabled) {
            // Integer division, so a 150-tick profile shows 7 here, while tick() rounds remaining
            // seconds up and would show 8 for the same 150 ticks.
            bossBar = Bukkit.createBossBar(
                    Text.color(uiSettings.bossbarTitle.replace("{seconds}", String.valueOf(getTotalTicks() / 20))),
                    BarColor.RED,
                    BarStyle.SOLID
            );
            bossBar.addPlayer(p);
            bossBar.setProgress(1.0);
        }

        markDeathSpectateActive(p);

        // Death transition overlays and FX
        applyDeathTransitionEffects(p);

        // Spectator "noclip" behavior
        p.setGameMode(GameMode.SPECTATOR);

        // The first shot is applied unsmoothed (smooth=false), so the camera jumps straight to the
        // killer view instead of easing away from the death position.
        if (shouldUseKillerFirstCamera()) {
            Location corpseLoc = getCorpseLocation();
            Location killerLoc = getKillerLocation(corpseLoc);
            applyKillerFirstCamera(p, killerLoc, corpseLoc, false);
        }
    }

    /**
     * Each step sits in its own try block, so a failure while adding the tag does not stop the
     * metadata from being set.
     */
    private void markDeathSpectateActive(Player p) {
        if (p == null) return;
        try {
            p.addScoreboardTag(DEATHSPECTATE_ACTIVE_TAG);
        } catch (Throwable ignored) {
        }
        try {
            if (module != null && module.owningPlugin() != null) {
                p.setMetadata(DEATHSPECTATE_ACTIVE_METADATA, new FixedMetadataValue(module.owningPlugin(), true));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Mirrors markDeathSpectateActive and tolerates the tag or metadata being absent or failing
     * independently.
     */
    private void clearDeathSpectateActive(Player p) {
        if (p == null) return;
        try {
            p.removeScoreboardTag(DEATHSPECTATE_ACTIVE_TAG);
        } catch (Throwable ignored) {
        }
        try {
            if (module != null && module.owningPlugin() != null) {
                p.removeMetadata(DEATHSPECTATE_ACTIVE_METADATA, module.owningPlugin());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads the transition settings on each call; a disabled transition, a missing module or a
     * missing config skips both the screen effect and the sound.
     */
    private void applyDeathTransitionEffects(Player p) {
        if (p == null) return;
        if (module == null) return;

        FileConfiguration cfg = module.getConfig();
        if (cfg == null) return;

        boolean enabled = cfg.getBoolean("transition.enabled", true);
        if (!enabled) return;

        // Screen effect (default: DARKNESS)
        String effName = cfg.getString("transition.screen.effect", "DARKNESS");
        // A duration of 0 or less skips the screen effect entirely.
        int dur = Math.max(0, cfg.getInt("transition.screen.duration-ticks", 40));
        int amp = Math.max(0, cfg.getInt("transition.screen.amplifier", 0));
        boolean ambient = cfg.getBoolean("transition.screen.ambient", true);
        boolean particles = cfg.getBoolean("transition.screen.particles", false);
        boolean icon = cfg.getBoolean("transition.screen.icon", false);

        PotionEffectType type = null;
        if (effName != null) {
            // The name is trimmed and upper-cased before lookup; an unknown name yields null,
            // which skips the effect but still plays the sound.
            type = PotionEffectType.getByName(effName.trim().toUpperCase(Locale.ROOT));
        }

        if (type != null && dur > 0) {
            // The existing effect of the same type is saved before being overwritten, so
            // endAndSendToSpawn can reapply it.
            PotionEffect prev = p.getPotionEffect(type);
            if (prev != null) {
                previousTransitionEffects.put(type, prev);
            }
            p.addPotionEffect(new PotionEffect(type, dur, amp, ambient, particles, icon), true);
        }

        // Optional cue sound (default: BLOCK_BELL_RESONATE)
        String soundName = cfg.getString("transition.sound.name", "BLOCK_BELL_RESONATE");
        // Negative volume or pitch from config is raised to 0.
        float vol = (float) Math.max(0.0, cfg.getDouble("transition.sound.volume", 1.0));
        float pitch = (float) Math.max(0.0, cfg.getDouble("transition.sound.pitch", 1.0));
        if (soundName != null && !soundName.isBlank()) {
            try {
                Sound s = Sound.valueOf(soundName.trim().toUpperCase(Locale.ROOT));
                p.playSound(p.getLocation(), s, vol, pitch);
            } catch (IllegalArgumentException ignored) {
                // Invalid sound name in config; ignore.
            }
        }
    }

    /**
     * Advances the session by one step; it does nothing while the player is offline, and that call
     * does not count toward elapsedTicks.
     */
    public void tick() {
        Player p = Bukkit.getPlayer(playerId);
        if (p == null) return;

        int total = getTotalTicks();
        int remaining = Math.max(0, total - elapsedTicks);
        // Rounded up, so 21 remaining ticks show 2 seconds and the display reaches 0 only when no
        // ticks remain.
        int remainingSeconds = (int) Math.ceil(remaining / 20.0);

        // UI updates
        if (bossBar != null) {
            bossBar.setTitle(Text.color(uiSettings.bossbarTitle.replace("{seconds}", String.valueOf(remainingSeconds))));
            // Fraction of time left, for example total 100 and elapsed 25 give 0.75, pinned to
            // 0..1 as the boss bar requires.
            bossBar.setProgress(Math.max(0.0, Math.min(1.0, remaining / (double) total)));
        }

        if (uiSettings.actionbarEnabled) {
            String msg = Text.color(uiSettings.actionbarText.replace("{seconds}", String.valueOf(remainingSeconds)));
            p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new net.md_5.bungee.api.chat.TextComponent(msg));
        }

        // Retry corpse lookup for a limited number of ticks
        if (corpseStand == null && corpseRetryTicksLeft > 0 && corpseLocator != null && ctx.deathLocation != null && ctx.deathLocation.getWorld() != null) {
            Optional<ArmorStand> found = corpseLocator.findNearestCorpse(ctx.deathLocation.getWorld(), ctx.deathLocation);
            if (found.isPresent()) corpseStand = found.get();
            // One retry is spent per attempt, whether or not it succeeded; a success stops further
            // attempts anyway because corpseStand is then set.
            corpseRetryTicksLeft--;
        }

        // Resolved again on every tick, so a moving corpse stand is followed; it falls back to the
        // death location when the stand is invalid.
        Location corpseLoc = getCorpseLocation();
        Location killerLoc = getKillerLocation(corpseLoc);

        // The killer-first shot occupies the first killerFirstTicks elapsed ticks. If no killer
        // location is available, this tick falls through to the stage camera.
        if (shouldUseKillerFirstCamera() && elapsedTicks < killerFirstTicks) {
            if (applyKillerFirstCamera(p, killerLoc, corpseLoc, true)) {
                // Incremented here because the early return skips the increment at the end of
                // tick().
                elapsedTicks++;
                return;
            }
        }

        // Resolve current stage
        CameraStage stage = null;
        // Stages are laid end to end: with stage lengths 20, 40 and 30, elapsed tick 25 passes
        // stage 0 (end 20) and stops in stage 1 (end 60), giving stageIndex 1 and stageStart 20.
        int stageIndex = 0;
        int stageStart = 0;
        int stageEnd = 0;
        if (!profile.stages.isEmpty()) {
            for (CameraStage s : profile.stages) {
                // Because elapsedTicks counts from 0, the killer-first ticks are part of the first
                // stage's time, so that stage starts partway through when the shot ends.
                stageStart = stageEnd;
                stageEnd = stageStart + s.ticks;
                if (elapsedTicks < stageEnd) {
                    stage = s;
                    break;
                }
                stageIndex++;
            }
        }

        // Fallback: if profile has no stages or time beyond stages
        if (stage == null) {
            // A HOLD stage spanning the whole session, used when the profile has no stages or
            // elapsed time runs past them.
            stage = new CameraStage(
                    StageType.HOLD,
                    Math.max(1, total),
                    6.0,
                    2.0,
                    6.0,
                    120.0,
                    1.4,
                    0
            );
            // The fallback reuses index 0, so the transition block runs only if the current index
            // was something other than 0.
            stageIndex = 0;
            stageStart = 0;
        }

        // Stage transition
        if (stageIndex != currentStageIndex) {
            currentStageIndex = stageIndex;
            currentStageStartTick = stageStart;
            // The new stage starts from where the camera actually was, keeping the handoff between
            // stages continuous.
            stageStartCam = (lastAppliedCam == null) ? p.getLocation().clone() : lastAppliedCam.clone();

            // compute anchors for this stage
            computeStageAnchors(stage.type, corpseLoc, killerLoc);
        }

        int withinStage = elapsedTicks - currentStageStartTick;
        // Progress through the stage from 0 to 1, for example 10 ticks into a 40-tick stage gives
        // 0.25; stages of one tick or less jump straight to 1.0.
        double t = (stage.ticks <= 1) ? 1.0 : (withinStage / (double) stage.ticks);
        if (t < 0.0) t = 0.0;
        if (t > 1.0) t = 1.0;

        // Optional speed boost for FOV-drop effect
        applyFovSpeed(p, stage.fovSpeedAmplifier);

        // A null result leaves the camera where it is for this tick, while elapsed time still
        // advances.
        Location cam = cameraEngine.compute(
                stage.type,
                stage,
                t,
                corpseLoc,
                killerLoc,
                stageStartCam,
                ctx.deathYaw,
                stageAnchorBaseAngleRad,
                stageAnchorDir
        );

        if (cam != null) {
            // Smoothing eases from the last applied camera, not from the player's current
            // position, so it does not depend on where the teleport actually landed.
            Location toApply = smoothingEnabled ? smoothTowards(lastAppliedCam, cam) : cam;
            lastAppliedCam = toApply;
            p.teleport(toApply);
        }

        elapsedTicks++;
    }

    /**
     * Needs the feature enabled, a positive duration and a known killer; then either a player
     * killer with player kills enabled or a projectile death with projectile deaths enabled
     * qualifies.
     */
    private boolean shouldUseKillerFirstCamera() {
        if (!killerFirstEnabled || killerFirstTicks <= 0 || ctx.killerUuid == null) {
            return false;
        }
        if (ctx.killerIsPlayer && killerFirstPlayerKillers) {
            return true;
        }
        return ctx.isProjectile && killerFirstProjectileDeaths;
    }

    /**
     * Returns false when there is no player, no killer location or no computable camera, letting
     * tick() fall back to the stage camera.
     */
    private boolean applyKillerFirstCamera(Player player, Location killerLoc, Location corpseLoc, boolean smooth) {
        if (player == null || killerLoc == null) {
            return false;
        }
        Location cam = computeKillerFirstCamera(killerLoc, corpseLoc);
        if (cam == null) {
            return false;
        }
        Location toApply = smooth && smoothingEnabled ? smoothTowards(lastAppliedCam, cam) : cam;
        lastAppliedCam = toApply;
        player.teleport(toApply);
        return true;
    }

    /**
     * Places the camera killerFirstRadius blocks from the killer, on the corpse side, raised by
     * killerFirstHeight and aimed 1.35 blocks above the killer's feet. Example: killer at
     * (0,64,0), corpse at (4,64,3), radius 3, height 1.5 gives offset (2.4,0,1.8), camera
     * (2.4,65.5,1.8) looking at (0,65.35,0).
     */
    private Location computeKillerFirstCamera(Location killerLoc, Location corpseLoc) {
        if (killerLoc == null || killerLoc.getWorld() == null) {
            return null;
        }

        Location lookAt = killerLoc.clone().add(0.0, 1.35, 0.0);
        org.bukkit.util.Vector offset = null;
        if (corpseLoc != null && corpseLoc.getWorld() != null && corpseLoc.getWorld().equals(killerLoc.getWorld())) {
            offset = corpseLoc.toVector().subtract(killerLoc.toVector());
            offset.setY(0.0);
        }

        if (offset == null || offset.lengthSquared() < 1.0e-6) {
            // With no usable corpse direction, the camera goes behind the killer's facing
            // direction, flattened to the horizontal.
            offset = killerLoc.getDirection().clone().multiply(-1.0);
            offset.setY(0.0);
        }
        // Flattening fails when the killer looks straight up or down, so +Z is used as a last
        // resort.
        if (offset.lengthSquared() < 1.0e-6) {
            offset = new org.bukkit.util.Vector(0.0, 0.0, 1.0);
        }

        offset.normalize().multiply(killerFirstRadius);
        Location cam = killerLoc.clone()
                .add(offset)
                .add(0.0, killerFirstHeight, 0.0);
        return CameraMath.withLookAt(cam, lookAt);
    }

    private void computeStageAnchors(StageType type, Location corpseLoc, Location killerLoc) {
        // Both anchors are cleared first, so values from a previous stage never carry into a stage
        // type that does not set them.
        stageAnchorBaseAngleRad = null;
        stageAnchorDir = null;

        switch (type) {
            case FOCUS_KILLER_ORBIT: {
                if (killerLoc == null) {
                    break;
                }
                // Defaults to the death yaw converted to radians; when the corpse and killer are
                // in the same world and not stacked, it uses the killer-to-corpse angle from
                // atan2(z, x), for example π/2 when the corpse is directly +Z of the killer.
                double base = Math.toRadians(ctx.deathYaw);
                if (corpseLoc != null && corpseLoc.getWorld() != null && killerLoc.getWorld() != null
                        && corpseLoc.getWorld().equals(killerLoc.getWorld())) {
                    org.bukkit.util.Vector v = corpseLoc.toVector().subtract(killerLoc.toVector());
                    v.setY(0);
                    if (v.lengthSquared() > 1e-6) {
                        base = Math.atan2(v.getZ(), v.getX());
                    }
                }
                stageAnchorBaseAngleRad = base;
                break;
            }
            case CORPSE_OVERVIEW_ORBIT: {
                double base = Math.toRadians(ctx.deathYaw);
                if (corpseLoc != null && killerLoc != null && corpseLoc.getWorld() != null && killerLoc.getWorld() != null
                        && corpseLoc.getWorld().equals(killerLoc.getWorld())) {
                    // Direction from the corpse toward the killer; adding π below turns it into
                    // the opposite side, for example a killer due +X gives angle 0, and the anchor
                    // becomes π.
                    org.bukkit.util.Vector v = killerLoc.toVector().subtract(corpseLoc.toVector());
                    v.setY(0);
                    if (v.lengthSquared() > 1e-6) {
                        // shot-reverse: stand on other side of corpse
                        base = Math.atan2(v.getZ(), v.getX()) + Math.PI;
                    }
                }
                stageAnchorBaseAngleRad = base;
                break;
            }
            case FOCUS_KILLER_PAN_SIDE: {
                if (killerLoc == null) {
                    break;
                }
                // Unit horizontal direction from the killer toward the corpse, with +Z used when
                // the corpse is unknown or directly above or below.
                org.bukkit.util.Vector v = (corpseLoc == null) ? new org.bukkit.util.Vector(0, 0, 1)
                        : corpseLoc.toVector().subtract(killerLoc.toVector());
                v.setY(0);
                if (v.lengthSquared() < 1e-6) {
                    v = new org.bukkit.util.Vector(0, 0, 1);
                }
                stageAnchorDir = v.normalize();
                break;
            }
            case CORPSE_INDOOR_PAN: {
                if (corpseLoc == null) {
                    break;
                }
                // Reverse of the killer pan: the direction from the corpse toward the killer,
                // again with +Z as the fallback.
                org.bukkit.util.Vector v = (killerLoc == null) ? new org.bukkit.util.Vector(0, 0, 1)
                        : killerLoc.toVector().subtract(corpseLoc.toVector());
                v.setY(0);
                if (v.lengthSquared() < 1e-6) {
                    v = new org.bukkit.util.Vector(0, 0, 1);
                }
                stageAnchorDir = v.normalize();
                break;
            }
            default:
                // Other stages do not need per-stage anchors.
                break;
        }
    }

    /**
     * Clamp how far the camera can move per tick and blend position/rotation.
     */
    private Location smoothTowards(Location current, Location target) {
        if (target == null) return current;
        if (current == null) return target;
        // Different or missing worlds cannot be interpolated, so the camera snaps to the target.
        if (current.getWorld() == null || target.getWorld() == null) return target;
        if (!current.getWorld().equals(target.getWorld())) return target;

        double dx = target.getX() - current.getX();
        double dy = target.getY() - current.getY();
        double dz = target.getZ() - current.getZ();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Blend with alpha, but clamp max movement per tick
        double step = dist * smoothingAlpha;
        if (step > smoothingMaxDistancePerTick) step = smoothingMaxDistancePerTick;

        double nx, ny, nz;
        // A negligible gap or a zero step keeps the current position, and this check also avoids
        // dividing by a near-zero distance below.
        if (dist < 1e-6 || step <= 0.0) {
            nx = current.getX();
            ny = current.getY();
            nz = current.getZ();
        } else {
            // Scales the full offset so the position moves exactly step blocks along the straight
            // line to the target.
            double s = step / dist;
            nx = current.getX() + dx * s;
            ny = current.getY() + dy * s;
            nz = current.getZ() + dz * s;
        }

        float nyaw = lerpAngle(current.getYaw(), target.getYaw(), (float) smoothingAlpha);
        // Pitch is blended linearly because it does not wrap around the way yaw does.
        float npitch = (float) (current.getPitch() + (target.getPitch() - current.getPitch()) * smoothingAlpha);

        return new Location(current.getWorld(), nx, ny, nz, nyaw, npitch);
    }

    /**
     * Turns through the shorter way: from 170 to -170 the wrapped difference is +20, so t=0.12
     * gives 172.4. The result is not rewrapped and may fall outside -180..180.
     */
    private float lerpAngle(float a, float b, float t) {
        // shortest path interpolation for yaw
        float diff = wrapDegrees(b - a);
        return a + diff * t;
    }

    /**
     * Java's % keeps the sign of the dividend, so the two corrections bring any value into -180
     * (inclusive) to 180 (exclusive); for example 270 becomes -90 and -190 becomes 170.
     */
    private float wrapDegrees(float deg) {
        deg %= 360.0f;
        if (deg >= 180.0f) deg -= 360.0f;
        if (deg < -180.0f) deg += 360.0f;
        return deg;
    }

    private void applyFovSpeed(Player p, int amplifier) {
        if (amplifier <= 0) return;
        // short refresh
        PotionEffect pe = new PotionEffect(PotionEffectType.SPEED, 40, Math.min(4, Math.max(0, amplifier)), false, false);
        p.addPotionEffect(pe, true);
    }

    /**
     * Every key gets a value, with empty strings standing in for unknown data, so templates never
     * keep an unfilled placeholder.
     */
    private java.util.Map<String, String> buildPlaceholders(Player p) {
        java.util.Map<String, String> ph = new java.util.HashMap<>();
        ph.put("player", p == null ? "" : p.getName());
        ph.put("profile", ctx.profileKey == null ? "" : ctx.profileKey.name());
        // Never below 1, so a 10-tick profile shows 1 rather than 0.
        ph.put("seconds", String.valueOf(Math.max(1, getTotalTicks() / 20)));
        ph.put("distance", String.valueOf((int) Math.round(ctx.distance)));
        ph.put("world", (p != null && p.getWorld() != null) ? p.getWorld().getName() : "");
        if (ctx.deathLocation != null) {
            // Floor rounds toward negative infinity, so -0.5 becomes -1 and matches block
            // coordinates.
            ph.put("x", String.valueOf((int) Math.floor(ctx.deathLocation.getX())));
            ph.put("y", String.valueOf((int) Math.floor(ctx.deathLocation.getY())));
            ph.put("z", String.valueOf((int) Math.floor(ctx.deathLocation.getZ())));
        } else {
            ph.put("x", "");
            ph.put("y", "");
            ph.put("z", "");
        }
        String killerName = "";
        String killerType = "";
        if (ctx.killerUuid != null) {
            if (ctx.killerIsPlayer) {
                killerType = "PLAYER";
                try {
                    // A player who has never joined may have no name, and the placeholder then
                    // stays empty.
                    OfflinePlayer op = Bukkit.getOfflinePlayer(ctx.killerUuid);
                    if (op != null && op.getName() != null) {
                        killerName = op.getName();
                    }
                } catch (Throwable ignored) {
                }
            } else {
                killerType = "MOB";
                try {
                    org.bukkit.entity.Entity e = Bukkit.getEntity(ctx.killerUuid);
                    if (e != null) {
                        // For non-player killers the placeholder holds the entity type's enum
                        // name; it stays empty if the entity is no longer loaded.
                        killerName = e.getType().name();
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        ph.put("killer", killerName == null ? "" : killerName);
        ph.put("killer_type", killerType);
        return ph;
    }

    /**
     * Returns a clone, so callers may mutate the result without moving the stand or changing the
     * stored death location.
     */
    private Location getCorpseLocation() {
        if (corpseStand != null && corpseStand.isValid()) {
            return corpseStand.getLocation().clone();
        }
        return (ctx.deathLocation == null) ? null : ctx.deathLocation.clone();
    }

    /**
     * Resolves the killer entity and applies corrections in order: cross-world rejection, a proxy
     * body anchor for player killers, normalization for tagged entities, a plausibility fallback,
     * a jump limit and a second plausibility fallback. The result becomes the origin for the next
     * call.
     */
    private Location getKillerLocation(Location corpseLoc) {
        if (ctx.killerUuid == null) return null;

        org.bukkit.entity.Entity e;
        if (ctx.killerIsPlayer) {
            org.bukkit.entity.Player killer = Bukkit.getPlayer(ctx.killerUuid);
            if (killer == null) return null;
            e = killer;
        } else {
            e = Bukkit.getEntity(ctx.killerUuid);
            if (e == null) return null;
        }

        Location kl = e.getLocation().clone();

        // Safety: avoid cross-world
        if (corpseLoc != null && kl.getWorld() != null && corpseLoc.getWorld() != null && !kl.getWorld().equals(corpseLoc.getWorld())) {
            return null;
        }

        if (ctx.killerIsPlayer && e instanceof Player killerPlayer) {
            Location proxyBodyAnchor = resolveNearbyProxyBodyAnchor(killerPlayer, corpseLoc);
            if (proxyBodyAnchor != null) {
                kl = proxyBodyAnchor;
            }
        }

        if (isProxyControllerLikeEntity(e)) {
            kl = normalizeProxyKillerLocation(e, kl, corpseLoc);
        }

        // An implausible position is replaced by the previous one when that still passes, keeping
        // the entity's current facing.
        if (!isPlausibleKillerLocation(kl, corpseLoc) && lastResolvedKillerLoc != null && isPlausibleKillerLocation(lastResolvedKillerLoc, corpseLoc)) {
            kl = lastResolvedKillerLoc.clone();
            kl.setYaw(e.getLocation().getYaw());
            kl.setPitch(e.getLocation().getPitch());
        }

        // Clamp sudden jumps of the resolved killer position.
        if (lastResolvedKillerLoc != null && kl.getWorld() != null && lastResolvedKillerLoc.getWorld() != null && kl.getWorld().equals(lastResolvedKillerLoc.getWorld())) {
            double dx = kl.getX() - lastResolvedKillerLoc.getX();
            double dz = kl.getZ() - lastResolvedKillerLoc.getZ();
            double horizontalSq = dx * dx + dz * dz;
            double dy = Math.abs(kl.getY() - lastResolvedKillerLoc.getY());
            if (horizontalSq > 36.0 || dy > 2.5) {
                org.bukkit.util.Vector delta = kl.toVector().subtract(lastResolvedKillerLoc.toVector());
                double maxStep = 3.0;
                if (delta.lengthSquared() > maxStep * maxStep) {
                    delta.normalize().multiply(maxStep);
                }
                kl = lastResolvedKillerLoc.clone().add(delta);
                kl.setYaw(e.getLocation().getYaw());
                kl.setPitch(e.getLocation().getPitch());
            }
        }

        // The stepped point from the jump limit may land somewhere implausible, such as inside
        // blocks, so plausibility is checked again.
        if (!isPlausibleKillerLocation(kl, corpseLoc) && lastResolvedKillerLoc != null && isPlausibleKillerLocation(lastResolvedKillerLoc, corpseLoc)) {
            kl = lastResolvedKillerLoc.clone();
            kl.setYaw(e.getLocation().getYaw());
            kl.setPitch(e.getLocation().getPitch());
        }

        lastResolvedKillerLoc = kl.clone();
        return kl;
    }

    /**
     * Searches tagged living entities within 10 blocks horizontally and 6 vertically of the
     * corpse, or of the killer when the corpse is unknown, and returns the plausible one nearest
     * that origin. The search is skipped only when the corpse is unknown and the killer is neither
     * invisible, spectating nor invulnerable.
     */
    private Location resolveNearbyProxyBodyAnchor(Player killer, Location corpseLoc) {
        if (killer == null || !killer.isOnline()) return null;
        boolean likelyShadow = false;
        try {
            // Any failure while reading these states counts as not hidden.
            likelyShadow = killer.isInvisible() || killer.getGameMode() == GameMode.SPECTATOR || killer.isInvulnerable();
        } catch (Throwable ignored) {
        }
        if (!likelyShadow && corpseLoc == null) {
            return null;
        }

        Location origin = corpseLoc != null ? corpseLoc.clone() : killer.getLocation().clone();
        if (origin.getWorld() == null) return null;

        Location best = null;
        double bestScore = Double.MAX_VALUE;
        for (org.bukkit.entity.Entity entity : origin.getWorld().getNearbyEntities(origin, 10.0, 6.0, 10.0)) {
            if (!isProxyControllerLikeEntity(entity) || !(entity instanceof LivingEntity living) || !living.isValid() || living.isDead()) {
                continue;
            }
            Location candidate = living.getLocation().clone();
            if (!isPlausibleKillerLocation(candidate, corpseLoc)) {
                continue;
            }
            double score = corpseLoc != null ? candidate.distanceSquared(corpseLoc) : candidate.distanceSquared(killer.getLocation());
            if (score < bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Keeps a plausible position within 3.5 blocks vertically and 10 horizontally (100 is 10
     * squared) of the corpse. Otherwise it pulls the point to 0.35 above the corpse plus at most
     * 3.5 blocks toward the original. Example: (20,70,0) with the corpse at (0,64,0) becomes
     * (3.5,64.35,0).
     */
    private Location normalizeProxyKillerLocation(org.bukkit.entity.Entity entity, Location current, Location corpseLoc) {
        if (current == null || current.getWorld() == null || corpseLoc == null || corpseLoc.getWorld() == null) {
            return current;
        }
        if (!current.getWorld().equals(corpseLoc.getWorld())) {
            return current;
        }
        if (isPlausibleKillerLocation(current, corpseLoc)
                && Math.abs(current.getY() - corpseLoc.getY()) <= 3.5
                && horizontalDistanceSquared(current, corpseLoc) <= 100.0) {
            return current;
        }

        Location fallback = corpseLoc.clone().add(0.0, 0.35, 0.0);
        org.bukkit.util.Vector offset = current.toVector().subtract(corpseLoc.toVector());
        offset.setY(0.0);
        // Offsets under 0.1 block are dropped, so the fallback sits directly above the corpse.
        if (offset.lengthSquared() > 0.01) {
            double maxHorizontal = 3.5;
            if (offset.lengthSquared() > maxHorizontal * maxHorizontal) {
                offset.normalize().multiply(maxHorizontal);
            }
            fallback.add(offset);
        }
        fallback.setYaw(current.getYaw());
        fallback.setPitch(current.getPitch());
        // If even the pulled-in point fails the plausibility test, the unmodified location is
        // returned.
        return isPlausibleKillerLocation(fallback, corpseLoc) ? fallback : current;
    }

    /**
     * Only living entities carrying one of the two scoreboard tags match; a failure while reading
     * tags counts as no match.
     */
    private boolean isProxyControllerLikeEntity(org.bukkit.entity.Entity entity) {
        if (!(entity instanceof LivingEntity living)) {
            return false;
        }
        try {
            return living.getScoreboardTags().contains("ds_fcore_body") || living.getScoreboardTags().contains("ds_external_control");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private double horizontalDistanceSquared(Location left, Location right) {
        if (left == null || right == null) {
            // A missing location counts as infinitely far, so any distance limit check fails.
            return Double.MAX_VALUE;
        }
        double dx = left.getX() - right.getX();
        double dz = left.getZ() - right.getZ();
        return dx * dx + dz * dz;
    }

    private boolean isPlausibleKillerLocation(Location location, Location corpseLoc) {
        if (location == null || location.getWorld() == null) return false;
        // Rejects points more than one block outside the world's build height range.
        if (location.getY() < location.getWorld().getMinHeight() - 1 || location.getY() > location.getWorld().getMaxHeight() + 1) {
            return false;
        }
        if (isBuriedCameraAnchor(location)) {
            return false;
        }
        if (corpseLoc != null && corpseLoc.getWorld() != null && corpseLoc.getWorld().equals(location.getWorld())) {
            // Rejects points within 3 blocks of the corpse horizontally that sit more than 6 blocks
            // above or below it. These are treated as implausible vertical stacking.
            if (horizontalDistanceSquared(location, corpseLoc) <= 9.0 && Math.abs(location.getY() - corpseLoc.getY()) > 6.0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Treats a point as buried when both its block and the block above are solid; a failed block
     * lookup counts as not buried.
     */
    private boolean isBuriedCameraAnchor(Location location) {
        try {
            return location.getBlock().getType().isSolid() && location.clone().add(0.0, 1.0, 0.0).getBlock().getType().isSolid();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Undoes the session; the boss bar is removed even if the player is offline, but player state
     * is restored only when the player is online.
     */
    public void endAndSendToSpawn(boolean forceSurvival) {
        Player p = Bukkit.getPlayer(playerId);

        if (bossBar != null) {
            bossBar.removeAll();
            bossBar = null;
        }

        if (p != null) {
            clearDeathSpectateActive(p);

            // Restore speed
            p.removePotionEffect(PotionEffectType.SPEED);
            if (previousSpeed != null) {
                p.addPotionEffect(previousSpeed, true);
            }

            // Restore transition effects (if we modified them)
            for (java.util.Map.Entry<PotionEffectType, PotionEffect> e : previousTransitionEffects.entrySet()) {
                PotionEffectType t = e.getKey();
                PotionEffect prev = e.getValue();
                if (t != null) {
                    p.removePotionEffect(t);
                }
                if (prev != null) {
                    p.addPotionEffect(prev, true);
                }
            }
            // Remove the configured effect if it was not restored above.
            if (module != null && module.getConfig() != null) {
                String effName = module.getConfig().getString("transition.screen.effect", "DARKNESS");
                if (effName != null) {
                    PotionEffectType t = PotionEffectType.getByName(effName.trim().toUpperCase(Locale.ROOT));
                    if (t != null && !previousTransitionEffects.containsKey(t)) {
                        p.removePotionEffect(t);
                    }
                }
            }
            // Cleared so a repeated call does not reapply old effects.
            previousTransitionEffects.clear();

            // Teleport to spawn
            if (spawnLocation != null) {
                p.teleport(spawnLocation);
            }

            // Without forceSurvival the player stays in spectator mode.
            if (forceSurvival) {
                p.setGameMode(GameMode.SURVIVAL);
            }
        }
    }
}

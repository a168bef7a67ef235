/*
 * Runs one player's live camera preview of a death-spectate profile's stage list. start checks the
 * profile and corpse point, saves the player's game state, fills the hotbar with tagged tools and
 * schedules tick once per server tick. Each tick picks a stage and a position within it, either
 * looping the whole profile (AUTO) or looping one selected stage (LOCKED), then asks CameraEngine
 * for a camera location, optionally eases toward it and teleports the player there. Tool clicks
 * arrive through handleToolAction and typed values through handleChatInput; each edit pushes a
 * deep-copied undo snapshot first, changes the shared stages list in place and saves it through
 * StageConfigIO. stop cancels the timer and any pending input, puts the saved state back and runs
 * the onEnd callback, which finish then clears so it cannot run twice.
 */
package co.priveza.deathspectate.editor.preview;

import co.priveza.deathplus.util.Chat;
import co.priveza.deathspectate.DeathSpectateModule;
import co.priveza.deathspectate.camera.CameraEngine;
import co.priveza.deathspectate.editor.StageConfig;
import co.priveza.deathspectate.editor.StageConfigIO;
import co.priveza.deathspectate.editor.StageDefaults;
import co.priveza.deathspectate.editor.StageField;
import co.priveza.deathspectate.model.CameraStage;
import co.priveza.deathspectate.model.DeathProfileKey;
import co.priveza.deathspectate.model.StageType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * One live preview session.
 *
 * - Visual smoothing: optional light lerp toward target camera to reduce jitters.
 * - State restore: gamemode/fly/collidable/potion speed restored on stop.
 */
final class PreviewSession {

    private final DeathSpectateModule module;
    /**
     * Key under which tool() stores one of the TOOL_ action strings in each hotbar item's
     * persistent data; handleToolAction switches on those same strings.
     */
    private final NamespacedKey toolKey;

    private final UUID playerId;
    private final DeathProfileKey profileKey;

    /**
     * Not final, because undoLastChange swaps in a snapshot list, so code must reread this field
     * rather than keep a reference. Edits change StageConfig objects or list slots in place, and
     * saveStages writes the whole list.
     */
    private List<StageConfig> stages;

    // Stored anchors are cloned.
    private final Location corpsePoint; // optional
    /**
     * getTargetLocation looks this up again on every tick. A null id, an entity that is not found,
     * or one in another world leaves the killer location null.
     */
    private final UUID targetId;        // target at preview start

    /**
     * Never null after the constructor. A right click on Exit replaces it with none, so stop(true)
     * skips reopening the editor.
     */
    private PreviewReturn returnToEditor;

    // Camera step
    private final CameraEngine cameraEngine;

    // Preview state
    private long ticksAlive = 0;
    /**
     * Position on the whole-profile timeline in AUTO mode. resolveCurrentStage reads it, then
     * increments it, and wraps it to zero once it reaches totalTicks.
     */
    private int autoElapsedTicks = 0;
    /**
     * Advanced modulo the stage length on every locked resolve, which is what makes the locked
     * stage loop.
     */
    private int lockedWithinStageTick = 0;    // progress in LOCKED mode (0..ticks-1)
    private boolean locked = false;           // false = AUTO (play whole profile)

    private int selectedStageIndex = 0;       // active stage (for editing + locked preview)
    private StageField selectedField = StageField.SECONDS;

    /**
     * -1 makes tick treat the next resolved stage as a new one, which re-captures stageStartCam
     * and recomputes the anchors; mode switches, stage selection and restart set it for that
     * reason.
     */
    private int currentStageIndex = -1;       // resolved stage index
    private int currentStageStartTick = 0;    // start tick (AUTO)
    /**
     * Where the camera was when the current stage began, passed to CameraEngine as the start
     * point. Taking it from lastAppliedCam lets a new stage continue from where the camera really
     * was.
     */
    private Location stageStartCam = null;
    /**
     * Last location the player was teleported to; smoothing eases from here toward each new
     * target.
     */
    private Location lastAppliedCam = null;

    /**
     * Per-stage anchors that computeStageAnchors recomputes on each stage entry. Both stay null
     * for types that use neither, or when the location a type needs is missing.
     */
    private Double stageAnchorBaseAngleRad = null;
    private Vector stageAnchorDir = null; // unit direction for side pan

    /**
     * The player's yaw at start, used as the orbit angle when no corpse-to-killer direction can be
     * worked out.
     */
    private float previewYaw;
    private final boolean smoothingEnabled;
    private final double smoothingAlpha;    // 0..1 per tick
    /**
     * The floor of 0.05 keeps the camera able to move even when the config sets zero or a negative
     * cap.
     */
    private final double smoothingMaxDistancePerTick; // max distance moved per tick
    /**
     * Clamped to 0.25..3.0 and applied in toTicks after seconds have been rounded to ticks.
     */
    private final double durationMultiplier;

    // Player state (restore)
    private Location originalLocation;
    /**
     * Set by start only after all its checks pass. stop skips restoring the gamemode and the
     * location while these are still null.
     */
    private GameMode originalGameMode;
    private boolean originalAllowFlight;
    private boolean originalFlying;
    private boolean originalInvulnerable;
    private boolean originalCollidable;
    private HotbarSnapshot hotbarSnapshot;
    /**
     * The SPEED effect the player had before preview, or null. applyFovSpeed overwrites SPEED
     * during preview, so stop removes it and re-adds this one.
     */
    private PotionEffect previousSpeed = null;

    /**
     * Repeating one-tick timer that runs tick; stop cancels it and sets it to null.
     */
    private BukkitTask task;
    /**
     * Owner's callback, run by finish and then cleared so it runs at most once.
     */
    private Runnable onEnd;

    // Undo (per stage-list snapshot)
    private final Deque<List<StageConfig>> undo = new ArrayDeque<>();

    // Chat cursor input
    private volatile PendingFieldInput pendingInput;
    /**
     * Sixty-second task that drops pendingInput if no chat answer comes; clearInputState cancels
     * it.
     */
    private BukkitTask inputTimeout;

    /**
     * Action strings written onto each tool item by applyToolbar and matched by the switch in
     * handleToolAction; the two places must use the same values.
     */
    private static final String TOOL_PREV_STAGE = "prev_stage";
    private static final String TOOL_NEXT_STAGE = "next_stage";
    private static final String TOOL_FIELD = "field";
    private static final String TOOL_DEC = "dec";
    private static final String TOOL_INC = "inc";
    private static final String TOOL_MODE = "mode";
    private static final String TOOL_TYPE = "type";
    private static final String TOOL_SAVE = "save";
    private static final String TOOL_EXIT = "exit";

    /**
     * Only copies the arguments and reads config; nothing changes for the player until start.
     * Alpha is clamped into 0..1: at 0 smoothed positions never move, and at 1 the camera moves
     * the full remaining distance, up to the per-tick cap.
     */
    PreviewSession(DeathSpectateModule module, NamespacedKey toolKey, UUID playerId, DeathProfileKey profileKey,
                   List<StageConfig> stages, Location corpsePoint, UUID targetId, PreviewReturn returnToEditor) {

        this.module = module;
        this.toolKey = toolKey;
        this.playerId = playerId;
        this.profileKey = profileKey;
        this.stages = stages;

        this.corpsePoint = corpsePoint == null ? null : corpsePoint.clone();
        this.targetId = targetId;
        this.returnToEditor = (returnToEditor == null) ? PreviewReturn.none() : returnToEditor;

        this.cameraEngine = new CameraEngine(module.getConfig());

        FileConfiguration cfg = module.getConfig();
        this.smoothingEnabled = cfg.getBoolean("camera.smoothing.enabled", true);
        this.smoothingAlpha = clamp01(cfg.getDouble("camera.smoothing.alpha", 0.12));
        this.smoothingMaxDistancePerTick = Math.max(0.05, cfg.getDouble("camera.smoothing.maxDistancePerTick", 0.55));

        double mult = 1.0;
        // Any failure reading the config leaves the multiplier at 1.0.
        try {
            mult = cfg.getDouble("profiles.durationMultiplier", 1.0);
        } catch (Throwable ignored) {
        }
        this.durationMultiplier = clamp(mult, 0.25, 3.0);
    }

    /**
     * Puts the session in LOCKED mode on the given index and resets both timelines;
     * clampStageIndex wraps it, so -1 means the last stage. Unlike toggleLock and selectStage,
     * this does not refresh the toolbar.
     */
    void setLockedStage(int stageIndex) {
        this.locked = true;
        this.selectedStageIndex = clampStageIndex(stageIndex);
        this.lockedWithinStageTick = 0;
        this.autoElapsedTicks = 0;
        this.currentStageIndex = -1;
    }

    /**
     * When locking, it keeps the stage AUTO was playing, so the camera stays on the same stage
     * instead of jumping. Both directions set currentStageIndex to -1 so the next tick re-anchors.
     */
    void toggleLock() {
        if (stages == null || stages.isEmpty()) return;
        locked = !locked;
        if (locked) {
            // entering locked mode should feel "stable"
            if (currentStageIndex >= 0 && currentStageIndex < stages.size()) {
                selectedStageIndex = currentStageIndex;
            }
            lockedWithinStageTick = 0;
            currentStageIndex = -1;
            sendHint("&eLocked stage preview. &7(Use arrows to change stage)");
        } else {
            autoElapsedTicks = 0;
            currentStageIndex = -1;
            sendHint("&eAuto preview mode. &7(Profile loops) ");
        }
        updateToolbar();
    }

    boolean hasPendingInput() {
        return pendingInput != null;
    }

    /**
     * Each failed check calls finish, so the owner drops the session before any player state has
     * been touched.
     */
    void start(Runnable onEnd) {
        this.onEnd = onEnd;
        Player p = Bukkit.getPlayer(playerId);
        if (p == null) {
            finish();
            return;
        }

        if (module.getConfig().getBoolean("profiles." + profileKey.name() + ".skipSpectate", false)) {
            Chat.send(p, module.owningPlugin(), "&cThis profile is set to skip spectate, so there is nothing to preview.");
            finish();
            return;
        }

        if (stages == null || stages.isEmpty()) {
            Chat.send(p, module.owningPlugin(), "&cThis profile has no stages. Add one first.");
            finish();
            return;
        }

        if (corpsePoint == null || corpsePoint.getWorld() == null) {
            Chat.send(p, module.owningPlugin(), "&cSet a corpse point first (Editor -> Anchors)." + "\n" + "&7Tip: click 'Set corpse point (here)'.");
            finish();
            return;
        }

        if (!corpsePoint.getWorld().equals(p.getWorld())) {
            Chat.send(p, module.owningPlugin(), "&cYour corpse point is in a different world.");
            finish();
            return;
        }

        // The snapshot is taken after every check and before any change, so stop restores exactly
        // the state the player had before preview.
        originalLocation = p.getLocation().clone();
        originalGameMode = p.getGameMode();
        originalAllowFlight = p.getAllowFlight();
        originalFlying = p.isFlying();
        originalInvulnerable = p.isInvulnerable();
        originalCollidable = p.isCollidable();

        // Null when the player has no SPEED effect, and stop then only removes the preview's
        // effect.
        previousSpeed = p.getPotionEffect(PotionEffectType.SPEED);

        previewYaw = originalLocation.getYaw();

        try {
            p.closeInventory();
        } catch (Throwable ignored) {
        }

        // Invulnerable, non-colliding flight lets the camera teleport the player every tick
        // without fall damage or being pushed.
        p.setInvulnerable(true);
        p.setCollidable(false);
        p.setGameMode(GameMode.ADVENTURE);
        p.setAllowFlight(true);
        p.setFlying(true);

        // Taken before applyToolbar overwrites slots 0 to 8, so that stop's restore call can put
        // the player's own items back.
        hotbarSnapshot = new HotbarSnapshot(p);
        applyToolbar(p);

        // Both start at the player's own location, so the first stage starts from there and
        // smoothing eases away from it.
        stageStartCam = originalLocation.clone();
        lastAppliedCam = originalLocation.clone();

        // Normalize the selected stage and field before the first tick.
        selectedStageIndex = clampStageIndex(selectedStageIndex);
        ensureFieldApplies();

        Chat.send(p, module.owningPlugin(), "&aPreview started. &7Use your hotbar tools. Sneak to stop.");
        Chat.send(p, module.owningPlugin(), "&7Tip: press &fF&7 (swap hands) to toggle Auto/Locked stage mode.");

        // Starts after one tick and then repeats every tick. Any exception stops the session
        // without a notice, which restores the player's state so the failure does not repeat on
        // every tick.
        task = module.owningPlugin().getServer().getScheduler().runTaskTimer(module.owningPlugin(), () -> {
            try {
                tick();
            } catch (Throwable t) {
                stop(false);
                module.owningPlugin().getLogger().warning("[DeathSpectate] Preview tick failed: " + t.getMessage());
            }
        }, 1L, 1L);
    }

    /**
     * Can be called more than once. The task and input are cleared after they are cancelled, and
     * finish clears onEnd after running it, so a later call only applies the saved player state
     * again.
     */
    void stop(boolean notify) {
        if (task != null) {
            task.cancel();
            task = null;
        }

        // Cancel any pending input & timeout
        clearInputState();

        Player p = Bukkit.getPlayer(playerId);
        if (p != null) {
            // Removes the preview's SPEED first; adding the saved effect with force set to true
            // puts the original back.
            p.removePotionEffect(PotionEffectType.SPEED);
            if (previousSpeed != null) {
                p.addPotionEffect(previousSpeed, true);
            }

            if (hotbarSnapshot != null) {
                hotbarSnapshot.restore(p);
            }

            if (originalGameMode != null) {
                p.setGameMode(originalGameMode);
            }

            p.setInvulnerable(originalInvulnerable);
            p.setCollidable(originalCollidable);

            p.setAllowFlight(originalAllowFlight);
            // Guarded because Bukkit rejects setFlying(true) while the player is not allowed to
            // fly.
            try {
                p.setFlying(originalFlying);
            } catch (Throwable ignored) {
            }

            // The teleport comes last, after flight and gamemode are restored, and returns the
            // player to where the preview began.
            if (originalLocation != null) {
                p.teleport(originalLocation);
            }

            if (notify) {
                Chat.send(p, module.owningPlugin(), "&7Preview stopped.");
                // The Exit tool stops the session while the manager still lists it, and the manager
                // cancels inventory opens for listed players, so the entry is dropped first.
                finish();
                reopenEditorIfNeeded(p);
            }
        }

        // After the notify path this second finish does nothing, because onEnd has already been
        // cleared.
        finish();
    }

    /**
     * Actions that are neither a left nor a right click are ignored. The stage arrows do the same
     * on both clicks. FIELD, MODE, TYPE and SAVE give left and right clicks different jobs, and
     * Decrease and Increase use the field's larger stepShift on a right click.
     */
    void handleToolAction(Player player, String toolAction, Action clickAction) {
        if (player == null) return;

        if (pendingInput != null) {
            // Don't allow tool usage while waiting, to avoid confusing state.
            Chat.send(player, module.owningPlugin(), "&7Finish the current input first (or type &fcancel&7). ");
            return;
        }

        final boolean left = isLeftClick(clickAction);
        final boolean right = isRightClick(clickAction);

        if (!(left || right)) return;

        switch (toolAction) {
            case TOOL_PREV_STAGE -> selectStage(selectedStageIndex - 1);
            case TOOL_NEXT_STAGE -> selectStage(selectedStageIndex + 1);

            case TOOL_FIELD -> {
                if (left) cycleField(true);
                else if (right) promptExactValue(player);
            }

            case TOOL_DEC -> {
                // For example, for a field with step 0.5 and stepShift 2, a right click on
                // Decrease passes -2 to adjustSelectedField.
                double step = right ? -selectedField.stepShift : -selectedField.step;
                adjustSelectedField(step);
            }

            case TOOL_INC -> {
                double step = right ? selectedField.stepShift : selectedField.step;
                adjustSelectedField(step);
            }

            case TOOL_MODE -> {
                if (left) toggleLock();
                else if (right) restartStage();
            }

            case TOOL_TYPE -> {
                if (left) cycleType(true);
                else if (right) cycleType(false);
            }

            case TOOL_SAVE -> {
                if (left) {
                    module.saveOverridesNow();
                    sendHint("&aSaved overrides to disk.");
                } else if (right) {
                    undoLastChange();
                }
            }

            // A left click keeps returnToEditor, so stop(true) reopens the GUI screen that
            // launched the preview.
            case TOOL_EXIT -> {
                if (right) {
                    // Right click = stop without returning to GUI
                    returnToEditor = PreviewReturn.none();
                }
                stop(true);
            }

            default -> {
            }
        }
    }

    /**
     * Takes a message only while input is pending. A bad number keeps the prompt open and the
     * timeout running, so the player can try again.
     */
    void handleChatInput(Player player, String msg) {
        if (player == null) return;

        // Read once into a local, so if the timeout clears the field partway through, the field
        // being set does not change.
        PendingFieldInput input = pendingInput;
        if (input == null) return;

        if (msg.equalsIgnoreCase("cancel")) {
            clearInputState();
            Chat.send(player, module.owningPlugin(), "&7Cancelled.");
            updateToolbar();
            return;
        }

        StageConfig stage = getSelectedStage();
        if (stage == null) {
            clearInputState();
            updateToolbar();
            return;
        }

        StageField field = input.field;

        try {
            double v = Double.parseDouble(msg);
            // "NaN" parses but has no place in the range, so it is refused like any other bad number.
            if (Double.isNaN(v)) throw new NumberFormatException(msg);
            // Out-of-range values are clamped rather than refused: typing 500 for a field whose
            // max is 100 stores 100, and "Infinity" stores the max.
            v = clamp(v, field.min, field.max);

            // One atomic undo step.
            pushUndo();
            applyFieldValue(stage, field, v);

            saveStages();
            clearInputState();

            updateToolbar();
            Chat.send(player, module.owningPlugin(), "&aUpdated &f" + field.display + "&a.");
        } catch (NumberFormatException ex) {
            Chat.send(player, module.owningPlugin(), "&cInvalid number. Try again, or type &fcancel&c.");
        }
    }

    /**
     * Order matters. Resolving the stage advances the timeline counters, and a stage change
     * re-anchors from the last applied camera before the engine computes the new position.
     */
    private void tick() {
        Player p = Bukkit.getPlayer(playerId);
        if (p == null || !p.isOnline()) {
            stop(false);
            return;
        }

        // While waiting for typed input, keep the camera where it was.
        if (pendingInput != null) {
            // A paused overlay ignores the four-tick throttle. The timeline counters are not
            // advanced, so playback resumes from where it stopped.
            sendOverlay(p, true);
            return;
        }

        // Cloned on every tick so the engine cannot change the stored corpse point.
        Location corpseLoc = corpsePoint.clone();
        Location killerLoc = getTargetLocation(corpseLoc);

        StageTick stageTick = resolveCurrentStage();
        if (stageTick == null) {
            stop(false);
            return;
        }

        StageConfig stageCfg = stageTick.stage;
        CameraStage stage = toCameraStage(stageCfg, stageTick.ticks);

        // On a new stage, the start camera and anchors are captured once and then stay fixed for
        // the whole stage.
        if (stageTick.stageIndex != currentStageIndex) {
            currentStageIndex = stageTick.stageIndex;
            currentStageStartTick = stageTick.stageStartTick;
            // Falls back to the player's current location only when nothing has been applied yet.
            stageStartCam = (lastAppliedCam == null) ? p.getLocation().clone() : lastAppliedCam.clone();
            computeStageAnchors(stage.type, corpseLoc, killerLoc);
        }

        int withinStage = stageTick.withinStageTick;

        // Fraction of the stage done: tick 30 of a 60-tick stage gives 0.5, and a one-tick stage
        // always gives 1.0. withinStage runs from 0 to ticks-1, so longer stages end just short of
        // 1.0.
        double t = stage.ticks <= 1 ? 1.0 : (double) withinStage / (double) stage.ticks;
        t = Math.max(0.0, Math.min(1.0, t));

        // Speed potion gives the FOV feel for the stage's amplifier.
        applyFovSpeed(p, stage.fovSpeedAmplifier);

        Location cam = cameraEngine.compute(
                stage.type,
                stage,
                t,
                corpseLoc,
                killerLoc,
                stageStartCam,
                previewYaw,
                stageAnchorBaseAngleRad,
                stageAnchorDir
        );

        if (cam != null) {
            // With smoothing on, the eased position is stored as lastAppliedCam, so each tick
            // eases on from the previous eased point and not from the raw target.
            Location toApply = smoothingEnabled ? smoothTowards(lastAppliedCam, cam) : cam;
            lastAppliedCam = toApply;
            p.teleport(toApply);
        }

        // ticksAlive advances only on rendered ticks, and the overlay throttle counts those ticks.
        ticksAlive++;
        sendOverlay(p, false);
    }

    /**
     * Returns null only when there are no stages. In LOCKED mode stageStartTick is reported as 0.
     */
    private StageTick resolveCurrentStage() {
        if (stages == null || stages.isEmpty()) return null;

        if (locked) {
            int idx = clampStageIndex(selectedStageIndex);
            StageConfig s = stages.get(idx);
            int ticks = toTicks(s);
            if (ticks <= 0) ticks = 1;

            int within = lockedWithinStageTick;
            // Wraps around: for a 40-tick stage the value runs 0 to 39 and then back to 0.
            lockedWithinStageTick = (lockedWithinStageTick + 1) % ticks;

            return new StageTick(s, idx, 0, within, ticks);
        }

        // AUTO: play full timeline and loop
        int total = totalTicks();
        if (total <= 0) total = 1;
        // Loop point. Resetting currentStageIndex makes tick re-anchor the first stage, even when
        // the profile has only one stage.
        if (autoElapsedTicks >= total) {
            autoElapsedTicks = 0;
            currentStageIndex = -1;
        }

        int stageStart = 0;
        int stageEnd = 0;
        int stageIndex = 0;
        StageConfig stage = null;
        int ticks = 1;

        // Walks the cumulative stage ends. With stages of 40 and 60 ticks and autoElapsedTicks at
        // 50, the first ends at 40 and the second covers 40 to 100, giving index 1, start 40 and
        // withinStage 10.
        for (StageConfig s : stages) {
            ticks = toTicks(s);
            stageStart = stageEnd;
            stageEnd = stageStart + ticks;
            if (autoElapsedTicks < stageEnd) {
                stage = s;
                break;
            }
            stageIndex++;
        }

        // If the walk ends without a match, the frame is pinned to the last stage, and its start
        // is worked back from the final stage end.
        if (stage == null) {
            stage = stages.get(stages.size() - 1);
            stageIndex = Math.max(0, stages.size() - 1);
            ticks = toTicks(stage);
            stageStart = Math.max(0, stageEnd - ticks);
        }

        int withinStage = autoElapsedTicks - stageStart;
        // Incremented after use, so the first call after a reset returns tick 0.
        autoElapsedTicks++;

        return new StageTick(stage, stageIndex, stageStart, withinStage, ticks);
    }

    /**
     * Uses the same per-stage lengths as the walk in resolveCurrentStage, so the loop point lines
     * up with the end of the last stage.
     */
    private int totalTicks() {
        int total = 0;
        for (StageConfig s : stages) total += Math.max(1, toTicks(s));
        return Math.max(1, total);
    }

    /**
     * Seconds are rounded to ticks and then scaled: 2.5 s gives 50 base ticks, and a multiplier of
     * 1.5 turns that into 75. Each rounding is floored at 1, so zero or negative seconds still
     * give a one-tick stage.
     */
    private int toTicks(StageConfig s) {
        if (s == null) return 1;
        int base = (int) Math.max(1L, Math.round(s.seconds * 20.0));
        return (int) Math.max(1L, Math.round(base * durationMultiplier));
    }

    /**
     * A null stage or null type becomes HOLD. A null stage also gets fixed fallback camera values
     * and no FOV amplifier.
     */
    private CameraStage toCameraStage(StageConfig s, int ticks) {
        StageType type = (s == null || s.type == null) ? StageType.HOLD : s.type;

        if (s == null) {
            return new CameraStage(type, Math.max(1, ticks), 6.0, 3.0, 0.0, 180.0, 1.4, 0);
        }

        return new CameraStage(
                type,
                Math.max(1, ticks),
                s.radius,
                s.height,
                s.rise,
                s.rotationDegrees,
                s.panAmplitude,
                s.fovSpeedAmplifier
        );
    }

    /**
     * Returns null when there is no target, when it cannot be found, or when it is in another
     * world than the corpse, so in those cases CameraEngine receives a null killer location.
     */
    private Location getTargetLocation(Location corpseLoc) {
        if (targetId == null) return null;

        Entity e = null;
        try {
            e = Bukkit.getEntity(targetId);
        } catch (Throwable ignored) {
        }

        if (e == null) return null;

        Location targetLoc = e.getLocation().clone();
        if (corpseLoc != null && targetLoc.getWorld() != null && corpseLoc.getWorld() != null) {
            if (!targetLoc.getWorld().equals(corpseLoc.getWorld())) {
                return null;
            }
        }
        return targetLoc;
    }

    /**
     * Called only on stage entry, so the orbit start angle and the pan direction stay fixed for
     * the stage even if the killer moves.
     */
    private void computeStageAnchors(StageType type, Location corpseLoc, Location killerLoc) {
        stageAnchorBaseAngleRad = null;
        stageAnchorDir = null;

        switch (type) {
            case FOCUS_KILLER_ORBIT -> {
                if (killerLoc == null) return;
                double base = Math.toRadians(previewYaw);
                if (corpseLoc != null && corpseLoc.getWorld() != null && killerLoc.getWorld() != null && corpseLoc.getWorld().equals(killerLoc.getWorld())) {
                    // Horizontal direction from killer to corpse. atan2(z, x) turns it into an
                    // angle in radians, so a corpse lying due +X of the killer gives 0.
                    Vector v = corpseLoc.toVector().subtract(killerLoc.toVector());
                    v.setY(0);
                    if (v.lengthSquared() > 1.0E-6) {
                        // Start on the side of the killer facing the corpse
                        base = Math.atan2(v.getZ(), v.getX());
                    }
                }
                stageAnchorBaseAngleRad = base;
            }

            case CORPSE_OVERVIEW_ORBIT -> {
                double base = Math.toRadians(previewYaw);
                if (corpseLoc != null && killerLoc != null && corpseLoc.getWorld() != null && killerLoc.getWorld() != null && corpseLoc.getWorld().equals(killerLoc.getWorld())) {
                    // Angle from corpse to killer plus pi, which points away from the killer. A
                    // killer due +X of the corpse gives 0 + pi, the -X side of the corpse.
                    Vector v = killerLoc.toVector().subtract(corpseLoc.toVector());
                    v.setY(0);
                    if (v.lengthSquared() > 1.0E-6) {
                        base = Math.atan2(v.getZ(), v.getX()) + Math.PI;
                    }
                }
                stageAnchorBaseAngleRad = base;
            }

            case FOCUS_KILLER_PAN_SIDE -> {
                if (killerLoc == null) return;
                Vector v = (corpseLoc == null) ? new Vector(0, 0, 1) : corpseLoc.toVector().subtract(killerLoc.toVector());
                v.setY(0);
                // A near-zero vector falls back to +Z, so normalize never works on a zero-length
                // vector.
                if (v.lengthSquared() < 1.0E-6) v = new Vector(0, 0, 1);
                stageAnchorDir = v.normalize();
            }

            case CORPSE_INDOOR_PAN -> {
                if (corpseLoc == null) return;
                Vector v = (killerLoc == null) ? new Vector(0, 0, 1) : killerLoc.toVector().subtract(corpseLoc.toVector());
                v.setY(0);
                if (v.lengthSquared() < 1.0E-6) v = new Vector(0, 0, 1);
                stageAnchorDir = v.normalize();
            }

            default -> {
            }
        }
    }

    /**
     * Moves alpha times the remaining distance, capped per tick. With alpha 0.12 and the 0.55 cap,
     * a target 10 blocks away gives a raw step of 1.2 that is cut to 0.55, while at 2 blocks the
     * camera moves 0.24. A missing or different world snaps straight to the target.
     */
    private Location smoothTowards(Location current, Location target) {
        if (target == null) return current;
        if (current == null) return target;
        if (current.getWorld() == null || target.getWorld() == null) return target;
        if (!current.getWorld().equals(target.getWorld())) return target;

        double dx = target.getX() - current.getX();
        double dy = target.getY() - current.getY();
        double dz = target.getZ() - current.getZ();

        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double step = dist * smoothingAlpha;
        if (step > smoothingMaxDistancePerTick) step = smoothingMaxDistancePerTick;

        double nx, ny, nz;
        if (dist < 1.0E-6 || step <= 0.0) {
            nx = current.getX();
            ny = current.getY();
            nz = current.getZ();
        } else {
            double s = step / dist;
            nx = current.getX() + dx * s;
            ny = current.getY() + dy * s;
            nz = current.getZ() + dz * s;
        }

        // Angles ease by alpha with no per-tick cap, unlike the position.
        float yaw = smoothAngle(current.getYaw(), target.getYaw());
        float pitch = smoothAngle(current.getPitch(), target.getPitch());

        return new Location(target.getWorld(), nx, ny, nz, yaw, pitch);
    }

    /**
     * Turns the shorter way: from 350 to 10 degrees the wrapped difference is 20, so alpha 0.12
     * moves to 352.4 rather than turning back through 180. The result is not wrapped again.
     */
    private float smoothAngle(float current, float target) {
        float d = wrapDeg(target - current);
        return current + d * (float) smoothingAlpha;
    }

    /**
     * Java's % keeps the sign of the input, so the two checks bring the result into -180 up to
     * (but not including) 180; exactly 180 becomes -180.
     */
    private float wrapDeg(float v) {
        v %= 360.0f;
        if (v >= 180.0f) v -= 360.0f;
        if (v < -180.0f) v += 360.0f;
        return v;
    }

    /**
     * Re-applied every tick with a 40-tick duration, hidden particles and no ambient flag, so it
     * lasts while the stage runs and ends about two seconds later. The amplifier is capped at 4. A
     * zero or negative amplifier leaves any current SPEED alone.
     */
    private void applyFovSpeed(Player p, int amplifier) {
        if (amplifier <= 0) return;

        PotionEffect effect = new PotionEffect(
                PotionEffectType.SPEED,
                40,
                Math.min(4, Math.max(0, amplifier)),
                false,
                false
        );
        p.addPotionEffect(effect, true);
    }

    /**
     * Always switches to LOCKED mode. Clicking Prev on the first stage wraps to the last one
     * through clampStageIndex.
     */
    private void selectStage(int newIndex) {
        if (stages == null || stages.isEmpty()) return;

        // Selecting a stage should feel immediate & deterministic.
        locked = true;
        selectedStageIndex = clampStageIndex(newIndex);
        lockedWithinStageTick = 0;
        currentStageIndex = -1;

        ensureFieldApplies();
        updateToolbar();
    }

    /**
     * Tries each field at most once in the chosen direction, starting after the current one, and
     * takes the first that applies to the stage's type. If the current field is the only one that
     * applies, the loop comes back to it. SECONDS is the fallback when nothing applies.
     */
    private void cycleField(boolean forward) {
        if (stages == null || stages.isEmpty()) return;

        StageConfig s = getSelectedStage();
        if (s == null) return;

        StageField[] all = StageField.values();
        int idx = selectedField.ordinal();

        for (int i = 0; i < all.length; i++) {
            idx = forward ? (idx + 1) % all.length : (idx - 1 + all.length) % all.length;
            StageField f = all[idx];
            if (f.appliesTo(s.type)) {
                selectedField = f;
                updateToolbar();
                return;
            }
        }

        selectedField = StageField.SECONDS;
        updateToolbar();
    }

    /**
     * When the selected field does not apply to the stage's type, the method only re-selects a
     * valid field, and no undo step, change or save happens. The FOV amplifier is clamped first
     * and then rounded to an int.
     */
    private void adjustSelectedField(double delta) {
        StageConfig stage = getSelectedStage();
        if (stage == null) return;

        if (!selectedField.appliesTo(stage.type)) {
            ensureFieldApplies();
            return;
        }

        pushUndo();

        switch (selectedField) {
            case SECONDS -> stage.seconds = clamp(stage.seconds + delta, selectedField.min, selectedField.max);
            case RADIUS -> stage.radius = clamp(stage.radius + delta, selectedField.min, selectedField.max);
            case HEIGHT -> stage.height = clamp(stage.height + delta, selectedField.min, selectedField.max);
            case RISE -> stage.rise = clamp(stage.rise + delta, selectedField.min, selectedField.max);
            case ROTATION_DEGREES -> stage.rotationDegrees = clamp(stage.rotationDegrees + delta, selectedField.min, selectedField.max);
            case PAN_AMPLITUDE -> stage.panAmplitude = clamp(stage.panAmplitude + delta, selectedField.min, selectedField.max);
            case FOV_SPEED_AMPLIFIER -> stage.fovSpeedAmplifier = (int) Math.round(clamp(stage.fovSpeedAmplifier + delta, selectedField.min, selectedField.max));
        }

        saveStages();
        updateToolbar();
    }

    /**
     * Wraps in both directions through StageType, and a null type counts as the first type. The
     * stage object is replaced with the new type's defaults, so only seconds and the FOV amplifier
     * carry over.
     */
    private void cycleType(boolean forward) {
        StageConfig current = getSelectedStage();
        if (current == null) return;

        StageType[] values = StageType.values();
        int idx = current.type == null ? 0 : current.type.ordinal();

        idx = forward ? (idx + 1) % values.length : (idx - 1 + values.length) % values.length;
        StageType next = values[idx];

        pushUndo();

        // Keep seconds + speed, reset other stage fields to the type's defaults.
        StageConfig def = StageDefaults.forType(next);
        def.seconds = current.seconds;
        def.fovSpeedAmplifier = current.fovSpeedAmplifier;

        stages.set(selectedStageIndex, def);
        ensureFieldApplies();
        saveStages();
        updateToolbar();
        sendHint("&aStage type: &f" + prettyStageType(next));
    }

    /**
     * Resets both timelines without changing the mode; the next tick re-anchors from the camera's
     * current position.
     */
    private void restartStage() {
        currentStageIndex = -1;
        lockedWithinStageTick = 0;
        autoElapsedTicks = 0;
        sendHint("&7Restarted preview.");
    }

    /**
     * Restores the newest snapshot and writes it to disk. That snapshot becomes the live list, and
     * there is no redo.
     */
    private void undoLastChange() {
        List<StageConfig> prev = undo.pollLast();
        if (prev == null) {
            sendHint("&7Nothing to undo.");
            return;
        }
        stages = prev;
        selectedStageIndex = clampStageIndex(selectedStageIndex);
        ensureFieldApplies();
        saveStages();
        updateToolbar();
        sendHint("&aUndid last change.");
    }

    /**
     * Checks first that the field applies to the stage. Once input is set, tick freezes the camera
     * and handleToolAction refuses tools until the input is answered, cancelled or times out.
     */
    private void promptExactValue(Player player) {
        StageConfig stage = getSelectedStage();
        if (stage == null) return;

        if (!selectedField.appliesTo(stage.type)) {
            ensureFieldApplies();
            return;
        }

        pendingInput = new PendingFieldInput(selectedField);

        cancelInputTimeout();
        // 20 ticks times 60 gives a 1200-tick timeout.
        inputTimeout = module.owningPlugin().getServer().getScheduler().runTaskLater(module.owningPlugin(), () -> {
            // Timed out
            pendingInput = null;
            Chat.send(player, module.owningPlugin(), "&7Input timed out.");
            updateToolbar();
        }, 20L * 60L); // 60s

        Chat.send(player, module.owningPlugin(), "&7Enter a value for &f" + selectedField.display + "&7.");
        Chat.send(player, module.owningPlugin(), "&7Min: &f" + fmt(selectedField.min) + "&7, Max: &f" + fmt(selectedField.max));
        Chat.send(player, module.owningPlugin(), "&7Type &fcancel&7 to abort.");
    }

    /**
     * Deep copies so that later in-place edits cannot change the snapshot. Keeps the 25 newest
     * snapshots and drops the oldest from the front.
     */
    private void pushUndo() {
        if (stages == null) return;
        undo.addLast(deepCopy(stages));
        while (undo.size() > 25) undo.pollFirst();
    }

    private void saveStages() {
        StageConfigIO.save(module, profileKey, stages);
    }

    /**
     * Clamps the index on every read, so an index left stale by undo or by a shorter list still
     * finds a stage.
     */
    private StageConfig getSelectedStage() {
        if (stages == null || stages.isEmpty()) return null;

        int idx = clampStageIndex(selectedStageIndex);
        return stages.get(idx);
    }

    /**
     * Keeps the current field when it applies, otherwise picks the first field in declaration
     * order that does. SECONDS is used when no stage exists or no field applies.
     */
    private void ensureFieldApplies() {
        StageConfig s = getSelectedStage();
        if (s == null) {
            selectedField = StageField.SECONDS;
            return;
        }
        if (!selectedField.appliesTo(s.type)) {
            for (StageField f : StageField.values()) {
                if (f.appliesTo(s.type)) {
                    selectedField = f;
                    return;
                }
            }
            selectedField = StageField.SECONDS;
        }
    }

    /**
     * Does no clamping itself; handleChatInput clamps before calling it. The FOV amplifier is
     * rounded to an int.
     */
    private void applyFieldValue(StageConfig stage, StageField field, double v) {
        switch (field) {
            case SECONDS -> stage.seconds = v;
            case RADIUS -> stage.radius = v;
            case HEIGHT -> stage.height = v;
            case RISE -> stage.rise = v;
            case ROTATION_DEGREES -> stage.rotationDegrees = v;
            case PAN_AMPLITUDE -> stage.panAmplitude = v;
            case FOV_SPEED_AMPLIFIER -> stage.fovSpeedAmplifier = (int) Math.round(v);
        }
    }

    /**
     * Fills slots 0 to 8 in hotbar order, then updateToolbar immediately replaces slots 2 and 5
     * with their live state.
     */
    private void applyToolbar(Player p) {
        if (p == null) return;
        p.getInventory().setItem(0, tool(Material.ARROW, "&ePrev Stage", List.of("&7Select the previous stage", "&7and lock preview on it."), TOOL_PREV_STAGE));
        p.getInventory().setItem(1, tool(Material.ARROW, "&eNext Stage", List.of("&7Select the next stage", "&7and lock preview on it."), TOOL_NEXT_STAGE));
        p.getInventory().setItem(2, tool(Material.COMPARATOR, "&eField", List.of("&fLeft-click&7: next field", "&fRight-click&7: enter exact value"), TOOL_FIELD));
        p.getInventory().setItem(3, tool(Material.RED_DYE, "&c- Decrease", List.of("&fLeft-click&7: small step", "&fRight-click&7: big step"), TOOL_DEC));
        p.getInventory().setItem(4, tool(Material.LIME_DYE, "&a+ Increase", List.of("&fLeft-click&7: small step", "&fRight-click&7: big step"), TOOL_INC));
        p.getInventory().setItem(5, tool(Material.LEVER, "&eMode", List.of("&fLeft-click&7: Auto / Locked", "&fRight-click&7: restart preview", "", "&7Tip: press &fF&7 to toggle mode"), TOOL_MODE));
        p.getInventory().setItem(6, tool(Material.NETHER_STAR, "&eType", List.of("&fLeft-click&7: next type", "&fRight-click&7: previous type"), TOOL_TYPE));
        p.getInventory().setItem(7, tool(Material.EMERALD, "&aSave", List.of("&fLeft-click&7: save overrides now", "&fRight-click&7: undo last change"), TOOL_SAVE));
        p.getInventory().setItem(8, tool(Material.BARRIER, "&cExit", List.of("&fLeft-click&7: stop + return", "&fRight-click&7: stop (no GUI)", "", "&7You can also &fsneak&7 to stop."), TOOL_EXIT));

        updateToolbar();
    }

    /**
     * Rebuilds only the Field and Mode items, since only those show the current field value and
     * mode.
     */
    private void updateToolbar() {
        Player p = Bukkit.getPlayer(playerId);
        if (p == null) return;
        if (p.getInventory() == null) return;

        StageConfig s = getSelectedStage();
        if (s == null) return;

        String fieldName = selectedField.display;
        String fieldValue = formatFieldValue(selectedField, s);

        p.getInventory().setItem(2, tool(
                Material.COMPARATOR,
                "&eField: &f" + fieldName,
                List.of(
                        "&7Value: &f" + fieldValue,
                        "",
                        "&fLeft-click&7: next field",
                        "&fRight-click&7: enter exact value"
                ),
                TOOL_FIELD
        ));

        p.getInventory().setItem(5, tool(
                Material.LEVER,
                locked ? "&aMode: &fLocked" : "&eMode: &fAuto",
                List.of(
                        locked ? "&7Loops the selected stage." : "&7Plays the full profile (loop).",
                        "",
                        "&fLeft-click&7: Auto / Locked",
                        "&fRight-click&7: restart preview",
                        "&7Shortcut: &fF&7 toggles mode"
                ),
                TOOL_MODE
        ));
    }

    /**
     * Throttled by ticksAlive, which only advances on unpaused ticks. It shows the selected stage,
     * which in AUTO mode is the one being edited and not necessarily the one playing.
     */
    private void sendOverlay(Player p, boolean paused) {
        if (p == null) return;
        // Reduce spam: update every 4 ticks unless paused.
        if (!paused && (ticksAlive % 4L) != 0L) return;

        StageConfig s = getSelectedStage();
        if (s == null) return;

        String profileName = profileKey.name().toLowerCase(Locale.ROOT);
        profileName = profileName.replace('_', ' ');
        // An enum name such as ABC_DEF shows as "Abc def".
        profileName = Character.toUpperCase(profileName.charAt(0)) + profileName.substring(1);

        int count = (stages == null) ? 0 : stages.size();
        int stageNum = clampStageIndex(selectedStageIndex) + 1;
        String mode = locked ? "&aLOCK" : "&eAUTO";

        String field = selectedField.display;
        String value = formatFieldValue(selectedField, s);

        String type = prettyStageType(s.type);

        String msg = "&cDS Edit&7 " + profileName + " &8|&7 " + stageNum + "/" + Math.max(1, count) + " &8|&7 " + type + " &8|&7 " + field + ": &f" + value + " &8| " + mode;
        if (paused) {
            msg += " &8|&7 Waiting for input...";
        }

        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(Chat.color(msg)));
    }

    private void sendHint(String message) {
        Player p = Bukkit.getPlayer(playerId);
        if (p == null) return;
        Chat.send(p, module.owningPlugin(), message);
    }

    /**
     * Items that return no meta come back without a name, lore or action tag.
     */
    private ItemStack tool(Material mat, String name, List<String> lore, String action) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Chat.color(name));
            if (lore != null) {
                List<String> colored = new ArrayList<>();
                for (String s : lore) colored.add(Chat.color(s));
                meta.setLore(colored);
            }

            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            pdc.set(toolKey, PersistentDataType.STRING, action);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Does nothing for mode NONE or when no editor exists. Editor errors are swallowed so the stop
     * sequence can finish.
     */
    private void reopenEditorIfNeeded(Player p) {
        if (p == null) return;
        if (returnToEditor == null || returnToEditor.mode == PreviewReturn.Mode.NONE) return;
        if (module.editor() == null) return;

        try {
            if (returnToEditor.mode == PreviewReturn.Mode.STAGE_EDIT) {
                module.editor().openStageEdit(p, returnToEditor.profile, returnToEditor.stageIndex);
            } else if (returnToEditor.mode == PreviewReturn.Mode.STAGE_LIST) {
                module.editor().openStageList(p, returnToEditor.profile);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clears onEnd even when the callback throws, so it is never run twice.
     */
    private void finish() {
        if (onEnd != null) {
            try {
                onEnd.run();
            } catch (Throwable ignored) {
            }
            onEnd = null;
        }
    }

    private void clearInputState() {
        pendingInput = null;
        cancelInputTimeout();
    }

    private void cancelInputTimeout() {
        if (inputTimeout != null) {
            inputTimeout.cancel();
            inputTimeout = null;
        }
    }

    /**
     * Wraps by only one step. Any negative index gives the last stage and any index at or past the
     * end gives 0, so with 3 stages -1 becomes 2, 3 becomes 0, and 5 also becomes 0.
     */
    private int clampStageIndex(int stageIndex) {
        if (stages == null || stages.isEmpty()) return 0;
        if (stageIndex < 0) return stages.size() - 1;
        if (stageIndex >= stages.size()) return 0;
        return stageIndex;
    }

    private boolean isLeftClick(Action a) {
        return a == Action.LEFT_CLICK_AIR || a == Action.LEFT_CLICK_BLOCK;
    }

    private boolean isRightClick(Action a) {
        return a == Action.RIGHT_CLICK_AIR || a == Action.RIGHT_CLICK_BLOCK;
    }

    /**
     * Null entries become new default StageConfig objects, so a restored list never holds nulls.
     */
    private List<StageConfig> deepCopy(List<StageConfig> in) {
        List<StageConfig> out = new ArrayList<>();
        for (StageConfig s : in) {
            out.add(s == null ? new StageConfig() : s.copy());
        }
        return out;
    }

    /**
     * Null shows as "Hold", matching the type toCameraStage uses for a null type.
     */
    private String prettyStageType(StageType type) {
        if (type == null) return "Hold";
        String name = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private String formatFieldValue(StageField field, StageConfig s) {
        if (field == null || s == null) return "?";
        return switch (field) {
            case SECONDS -> fmt(s.seconds);
            case RADIUS -> fmt(s.radius);
            case HEIGHT -> fmt(s.height);
            case RISE -> fmt(s.rise);
            case ROTATION_DEGREES -> fmt(s.rotationDegrees);
            case PAN_AMPLITUDE -> fmt(s.panAmplitude);
            case FOV_SPEED_AMPLIFIER -> String.valueOf(s.fovSpeedAmplifier);
        };
    }

    /**
     * Whole numbers print without decimals (3.0 shows as "3"); others get two decimals in US
     * format (2.456 shows as "2.46"), so a comma never appears as the decimal separator.
     */
    private String fmt(double v) {
        if (Math.abs(v - Math.round(v)) < 1.0E-9) return String.valueOf(Math.round(v));
        return String.format(Locale.US, "%.2f", v);
    }

    private double clamp01(double v) {
        if (v < 0.0) return 0.0;
        if (v > 1.0) return 1.0;
        return v;
    }

    private double clamp(double v, double min, double max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    /**
     * One resolved frame: the stage, its index, where it starts on the AUTO timeline, the position
     * within it and its length in ticks.
     */
    private static final class StageTick {
        final StageConfig stage;
        final int stageIndex;
        final int stageStartTick;
        final int withinStageTick;
        final int ticks;

        StageTick(StageConfig stage, int stageIndex, int stageStartTick, int withinStageTick, int ticks) {
            this.stage = stage;
            this.stageIndex = stageIndex;
            this.stageStartTick = stageStartTick;
            this.withinStageTick = withinStageTick;
            this.ticks = ticks;
        }
    }

    /**
     * Fixes, at the moment of the prompt, which field the typed value will be written to.
     */
    private static final class PendingFieldInput {
        final StageField field;

        PendingFieldInput(StageField field) {
            this.field = field;
        }
    }
}

/*
 * Mutable per-player editor session: the chosen profile, page and stage index, the picked corpse
 * point and target entity, the type-selection mode, and any awaited chat input with its timeout
 * task.
 */
package co.priveza.deathspectate.editor;

import co.priveza.deathspectate.model.DeathProfileKey;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.scheduler.BukkitTask;

final class EditorState {
    DeathProfileKey profile = DeathProfileKey.DEFAULT;

    int page = 0;
    int stageIndex = 0;

    Location corpsePoint;
    UUID targetEntity;

    boolean pickingCopySource = false;

    TypeSelectMode typeMode = TypeSelectMode.ADD;

    // Chat input
    volatile PendingInput pendingInput;
    BukkitTask inputTimeout;
}

/*
 * Records which profile, stage index and field a typed value targets.
 */
package co.priveza.deathspectate.editor;

import co.priveza.deathspectate.model.DeathProfileKey;

record PendingInput(DeathProfileKey profile, int stageIndex, StageField field) {}

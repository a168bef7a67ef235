/*
 * Checks two rules below the game layer. Profile and stage names are parsed leniently, so bad text
 * yields the caller's fallback instead of an exception. DataStore keeps the force-spawn set of
 * player IDs in a YAML file, so another store reading the same file sees it.
 */
package co.priveza.deathspectate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import co.priveza.deathspectate.model.DeathProfileKey;
import co.priveza.deathspectate.model.StageType;
import co.priveza.deathspectate.storage.DataStore;

class ModelRulesTest {

    @Test
    void fromStringIsLenientAndNeverThrows() {
        // Surrounding spaces and lower case still match.
        assertEquals(DeathProfileKey.PVP_MELEE, DeathProfileKey.fromString(" pvp_melee ", null));
        // Config sections hold sibling keys such as durationMultiplier; they must fall back, not throw.
        assertNull(DeathProfileKey.fromString("durationMultiplier", null));
        assertEquals(DeathProfileKey.DEFAULT, DeathProfileKey.fromString(null, DeathProfileKey.DEFAULT));
        assertEquals(StageType.CORPSE_INDOOR_PAN, StageType.fromString("corpse_indoor_pan", StageType.HOLD));
        // A stage map without a type reaches fromString as the text "null".
        assertEquals(StageType.HOLD, StageType.fromString("null", StageType.HOLD));
        // Empty text yields the fallback, here null.
        assertNull(StageType.fromString("", null));
    }

    @Test
    void dataStoreKeepsForceSpawnSetAcrossReload(@TempDir Path dir) {
        File file = new File(dir.toFile(), "death-spectate-data.yml");
        UUID id = UUID.randomUUID();
        // Built with a null first argument; reload runs before any set.
        DataStore first = new DataStore(null, file);
        first.reload();
        // No save call follows, so the set has to reach the file at once for the second store to
        // see it.
        first.setForceSpawnPlayers(Set.of(id));

        DataStore second = new DataStore(null, file);
        second.reload();
        assertEquals(Set.of(id), second.getForceSpawnPlayers());

        second.setForceSpawnPlayers(Set.of());
        // first re-reads the file and takes the empty set second wrote, dropping its own earlier
        // value.
        first.reload();
        assertEquals(Set.of(), first.getForceSpawnPlayers());
    }
}

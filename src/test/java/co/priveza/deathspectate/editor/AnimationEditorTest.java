/*
 * Opens the animation editor as a player and changes death-camera profiles by clicking menu slots,
 * typing in chat and using hotbar tools during a preview. It then reads the results back from
 * death-spectate-overrides.yml, the boss bar and the player's state. Each test gets a fresh server
 * and one joined player. Saves are delayed, so saved() waits 25 ticks before reading the file, and
 * each chat reply gets one tick to be handled.
 */
package co.priveza.deathspectate.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import co.priveza.StandIn;
import standin.StandInServer;
import standin.world.Game;
import standin.world.StandInBossBar;
import standin.world.StandInInventoryView;
import standin.world.StandInPlayer;

/** The animation editor and its live preview, driven as an admin player drives them. */
class AnimationEditorTest {

    private StandInServer server;
    private StandInPlayer steve;

    @BeforeEach
    void start(@TempDir Path dir) {
        server = StandIn.start(dir);
        steve = Game.join("Steve", true);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void editsAreSavedToOverridesAndTheNextDeathUsesThem() {
        Game.command(steve, "deathspectate editor fall");
        click(2, ClickType.LEFT);          // stage #3: CORPSE_OVERVIEW_ORBIT, 2.4 s, radius 8
        click(20, ClickType.LEFT);         // radius +0.2
        click(19, ClickType.MIDDLE);       // seconds: typed in chat
        // Not a number: rejected with a message, and the prompt stays open for the next line.
        chat("soon");
        chat("4.4");

        assertTrue(said("Invalid number"));
        // After a valid value, the stage editor is shown again.
        assertEquals("Edit Stage #3", openTitle());
        Map<?, ?> stage = saved("FALL").get(2);
        assertEquals(4.4, stage.get("seconds"));
        // 4.4 as typed, and 8 + 0.2 = 8.2 from the click.
        assertEquals(8.2, stage.get("radius"));

        Game.fall(steve, 30);
        // A fall death now plays the edited FALL profile; the stages take 1.0 + 0.6 + 4.4 = 6.0 s,
        // which is 5.9 s after two ticks and shows as 6.
        server.tick(2);
        // 1.0 + 0.6 + 4.4 seconds of stages, counted down on the boss bar.
        assertEquals("Respawning in 6...", ChatColor.stripColor(((StandInBossBar) steve.bossBars().get(0)).getTitle()));
    }

    @Test
    void previewPlaysOnThePlayerAndSneakingGivesEverythingBack() {
        steve.getInventory().setItem(0, Game.item("diamond_sword", "Blade"));
        Location before = steve.getLocation().clone();
        Game.command(steve, "deathspectate editor pvp_melee");
        // Slot 47 starts the profile preview.
        click(47, ClickType.LEFT);
        server.tick(10);

        assertEquals(GameMode.ADVENTURE, steve.getGameMode());
        assertTrue(steve.getLocation().distance(before) > 0.1, "the camera moves the player");
        // PVP_MELEE has four stages, so the counter reads 1/4 while the first one plays.
        assertTrue(last(steve.actionBars()).contains("1/4"));
        use(6, Action.LEFT_CLICK_AIR);     // Type tool: stage #1 to the next type
        // saved() waits out the delayed save, so this reads the file, not memory.
        assertEquals("FOCUS_KILLER_PAN_SIDE", saved("PVP_MELEE").get(0).get("type"));

        // Sneaking ends the preview and gives back the game mode, the item placed in slot 0 and
        // the exact starting spot.
        Game.sneak(steve, true);
        assertEquals(GameMode.SURVIVAL, steve.getGameMode());
        assertEquals("Blade", steve.getInventory().getItem(0).getItemMeta().getDisplayName());
        assertEquals(0.0, steve.getLocation().distance(before), 1e-9);
        assertEquals("Editor: PVP Melee", openTitle());
    }

    @Test
    void stageListAddsDuplicatesMovesRetypesDeletesAndCopies() {
        Game.command(steve, "deathspectate editor drown");   // TRANSITION, HOLD, OVERVIEW
        // Slot 48 opens the list of stage types that slot 10 picks from.
        click(48, ClickType.LEFT);
        click(10, ClickType.LEFT);         // add FOCUS_KILLER_ORBIT (1.8 s)
        click(4, ClickType.LEFT);          // duplicate it, now on #5
        click(5, ClickType.LEFT);          // move up
        // The duplicate moved from #5 to #4, and its editor stays open.
        assertEquals("Edit Stage #4", openTitle());
        click(8, ClickType.LEFT);
        click(15, ClickType.LEFT);         // change #4 to HOLD: seconds carry over
        click(0, ClickType.LEFT);
        click(4, ClickType.LEFT);          // stage #5 sits on the list's slot 4
        assertEquals("Edit Stage #5", openTitle());
        // A plain click only asks for confirmation.
        click(3, ClickType.LEFT);
        assertTrue(said("Shift-click to confirm delete"));
        assertEquals("Edit Stage #5", openTitle());
        // Shift-click deletes #5, the original orbit, leaving four stages.
        click(3, ClickType.SHIFT_LEFT);

        List<Map<?, ?>> stages = saved("DROWN");
        assertEquals(List.of("TRANSITION_TO_CORPSE", "HOLD", "CORPSE_OVERVIEW_ORBIT", "HOLD"), types(stages));
        // The retyped #4 kept the 1.8 s of the orbit it duplicated.
        assertEquals(1.8, stages.get(3).get("seconds"));

        // Slot 49 opens the picker of profiles to copy from.
        click(49, ClickType.LEFT);
        steve.closeInventory();            // a pick abandoned: a later profile click edits that profile
        Game.command(steve, "deathspectate editor");
        click(10, ClickType.LEFT);
        assertEquals("Editor: PVP Melee", openTitle());
        // Slot 45 goes back to the profile list.
        click(45, ClickType.LEFT);
        click(15, ClickType.LEFT);         // Drown
        click(49, ClickType.LEFT);
        click(10, ClickType.LEFT);         // copy from PVP Melee
        assertEquals("Editor: Drown", openTitle());
        // DROWN's own stages are replaced by PVP_MELEE's four default stages, in order.
        assertEquals(List.of("FOCUS_KILLER_ORBIT", "TRANSITION_TO_CORPSE", "HOLD", "CORPSE_OVERVIEW_ORBIT"),
                types(saved("DROWN")));
    }

    @Test
    void previewEndsByExitToolOrCommandAndIsRefusedDuringACinematic() {
        Game.command(steve, "deathspectate editor void");
        // Slot 0 opens stage #1 of VOID.
        click(0, ClickType.LEFT);
        click(1, ClickType.LEFT);          // preview this stage
        use(2, Action.RIGHT_CLICK_AIR);    // Field tool: type the value
        chat("x");
        chat("2");
        assertTrue(said("Invalid number"));
        // 2 was accepted after the rejected x.
        assertEquals(2.0, saved("VOID").get(0).get("seconds"));
        use(8, Action.LEFT_CLICK_AIR);     // Exit tool
        assertEquals("Edit Stage #1", openTitle());

        click(0, ClickType.LEFT);
        // Slot 0 returned to the profile screen, and slot 47 there previews the whole profile.
        click(47, ClickType.LEFT);
        assertEquals(GameMode.ADVENTURE, steve.getGameMode());
        Game.command(steve, "deathspectate preview stop");
        assertEquals(GameMode.SURVIVAL, steve.getGameMode());
        assertEquals("Editor: Void", openTitle());

        // A real death starts a cinematic, during which the preview below is refused and the
        // player stays in spectator.
        Game.fall(steve, 30);
        server.tick(2);
        Game.command(steve, "deathspectate editor void");
        click(47, ClickType.LEFT);
        assertTrue(said("can't start a preview"));
        assertEquals(GameMode.SPECTATOR, steve.getGameMode());
    }

    private void click(int slot, ClickType type) {
        Game.click(steve, slot, type);
    }

    private void use(int hotbarSlot, Action action) {
        Game.selectSlot(steve, hotbarSlot);
        Game.interact(steve, action);
    }

    private void chat(String text) {
        Game.chat(steve, text);
        // Gives the chat reply one tick to be handled before the next step reads its result.
        server.tick(1);
    }

    private boolean said(String text) {
        return steve.chat().stream().anyMatch(line -> line.contains(text));
    }

    private String openTitle() {
        return ChatColor.stripColor(((StandInInventoryView) steve.getOpenInventory()).getTitle());
    }

    /** The profile's stages as written to death-spectate-overrides.yml, after the debounced save. */
    private List<Map<?, ?>> saved(String profile) {
        // 25 ticks passes the one-second, 20-tick save delay.
        server.tick(25);
        File file = new File(server.folder(), "plugins/DeathPlus/death-spectate-overrides.yml");
        // getMapList yields an empty list when the profile has no stages in the file.
        return YamlConfiguration.loadConfiguration(file).getMapList("profiles." + profile + ".stages");
    }

    private static List<Object> types(List<Map<?, ?>> stages) {
        return stages.stream().map(m -> (Object) m.get("type")).toList();
    }

    private static String last(List<String> lines) {
        // An empty list gives "" so that contains() checks simply fail.
        return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
    }
}

/*
 * Edits death title pools and countdown settings through the UI message menu as a player. It then
 * checks both the overrides file and the next real death. Each typed value is a click that opens a
 * chat prompt, then the reply, then one tick for it to be handled. One pool gets entries past a
 * single page, so the second page is edited and trimmed.
 */
package co.priveza.deathspectate.editor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import co.priveza.StandIn;
import standin.StandInServer;
import standin.world.Game;
import standin.world.StandInPlayer;

class UiMessageEditorTest {

    private StandInServer server;
    private StandInPlayer steve;

    @AfterEach
    void stop() {
        // server stays null if the test fails before starting one.
        if (server != null) server.stop();
    }

    private void click(int slot, ClickType type) {
        Game.click(steve, slot, type);
    }

    /**
     * The click opens a chat prompt, the chat line answers it, and the tick lets the reply be
     * handled.
     */
    private void type(int slot, ClickType type, String text) {
        click(slot, type);
        Game.chat(steve, text);
        server.tick(1);
    }

    @Test
    void editsSaveToOverridesAndShowInNextDeath(@TempDir Path dir) {
        server = StandIn.start(dir);
        steve = Game.join("Steve", true);
        StandInPlayer alex = Game.join("Alex", false);

        Game.command(steve, "deathspectate ui");
        click(11, ClickType.LEFT);                        // death title pools
        click(14, ClickType.LEFT);                        // FALL
        // Left click on slot 0 sets the first entry's title and right click its subtitle; {player}
        // becomes the dying player's name.
        type(0, ClickType.LEFT, "&4SPLAT {player}");
        type(0, ClickType.RIGHT, "&7down {player}");
        click(45, ClickType.LEFT);
        click(22, ClickType.LEFT);                        // DEFAULT: 1 entry, plus 46 added
        for (int i = 0; i < 46; i++) click(46, ClickType.LEFT);
        // 1 + 46 = 47 entries; page 1 shows 45, so page 2 starts at #46.
        click(53, ClickType.LEFT);                        // page 2 holds entries #46 and #47
        type(0, ClickType.LEFT, "&ePAGE TWO");
        // Shift-right on #47 removes it, leaving 46 entries.
        click(1, ClickType.SHIFT_RIGHT);
        click(45, ClickType.LEFT);
        click(26, ClickType.LEFT);                        // back to the main screen
        click(13, ClickType.MIDDLE);                      // actionbar on
        type(13, ClickType.LEFT, "&eBack in {seconds}");
        click(15, ClickType.MIDDLE);                      // bossbar off

        YamlConfiguration saved = YamlConfiguration.loadConfiguration(
                new File(server.folder(), "plugins/DeathPlus/death-spectate-overrides.yml"));
        assertEquals("&4SPLAT {player}", saved.getMapList("ui.messages.FALL").get(0).get("title"));
        assertEquals(46, saved.getMapList("ui.messages.DEFAULT").size());
        // Index 45 is entry #46, the one edited on page 2.
        assertEquals("&ePAGE TWO", saved.getMapList("ui.messages.DEFAULT").get(45).get("title"));
        assertTrue(saved.getBoolean("ui.actionbar.enabled"));
        // The default of true makes a missing key fail this check instead of passing it.
        assertFalse(saved.getBoolean("ui.bossbar.enabled", true));

        // A 60-block fall kills the second player, whose FALL pool now holds the edited entry.
        Game.fall(alex, 60);
        server.tick(25);
        assertEquals("SPLAT Alex", ChatColor.stripColor(alex.lastTitle()));
        assertEquals("down Alex", ChatColor.stripColor(alex.lastSubtitle()));
        // Only the prefix is checked, because {seconds} is filled in with the remaining time.
        assertTrue(ChatColor.stripColor(alex.actionBars().get(0)).startsWith("Back in "), alex.actionBars().toString());
        assertTrue(alex.bossBars().isEmpty());
    }
}

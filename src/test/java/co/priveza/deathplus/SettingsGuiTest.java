/*
 * Drives the /deathplus settings GUI on a server started in a temporary folder, optionally with a
 * pre-written death-messages-overrides.yml, with Steve joined and opening pages by command. Each
 * click goes through click, which insists that the GUI cancels it. Tests then read the redrawn
 * title and lore, reload the override YAML from disk, and read the modules' live configs. Some
 * tests go on to a real death to show the new settings take effect: announcement timing and reach,
 * death title, respawn spot and how long the spectate cinematic lasts.
 */
package co.priveza.deathplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import co.priveza.StandIn;
import standin.StandInServer;
import standin.world.Game;
import standin.world.StandInInventoryView;
import standin.world.StandInItemMeta;
import standin.world.StandInPlayer;

/** The /deathplus settings pages: each click writes its override, redraws, and steers the next death. */
class SettingsGuiTest {

    @TempDir
    Path dir;
    /**
     * Both are set by start and used by every helper; steve is the player whose open page all
     * clicks and reads go to.
     */
    private StandInServer server;
    private StandInPlayer steve;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    private DeathPlusPlugin start(String messageOverrides) throws IOException {
        // null writes no file, so the plug-in starts from its defaults.
        if (messageOverrides != null) {
            Path data = Files.createDirectories(dir.resolve("plugins/DeathPlus"));
            Files.writeString(data.resolve("death-messages-overrides.yml"), messageOverrides);
        }
        server = StandIn.start(dir);
        steve = Game.join("Steve", true);
        return (DeathPlusPlugin) server.getPluginManager().getPlugin("DeathPlus");
    }

    /** Clicks the open page; the GUI must always cancel, so nothing ever leaves it. */
    private void click(int slot, ClickType type) {
        // Game.click returns false when the click was cancelled, so an uncancelled click fails the
        // test with its slot number.
        assertFalse(Game.click(steve, slot, type), "click on slot " + slot + " was not cancelled");
    }

    private String title() {
        // getTitle is read through StandInInventoryView, with colour codes stripped.
        return ChatColor.stripColor(((StandInInventoryView) steve.getOpenInventory()).getTitle());
    }

    private String lore(int slot) {
        // The slot must hold an item, or getItemMeta is called on null.
        var meta = (StandInItemMeta) steve.getOpenInventory().getTopInventory().getItem(slot).getItemMeta();
        // String.valueOf turns the lore list into one "[line, line]" string (or "null" when there
        // is none), so contains can search all lines at once.
        return ChatColor.stripColor(String.valueOf(meta.getLore()));
    }

    private FileConfiguration file(String name) {
        // Read afresh from disk on each call, so the checks see what the plug-in saved, not its
        // in-memory config.
        return YamlConfiguration.loadConfiguration(dir.resolve("plugins/DeathPlus/" + name).toFile());
    }

    private long lines(StandInPlayer p, String text) {
        // Counts matching lines rather than checking the last one, so a line sent twice would show
        // up.
        return p.chat().stream().filter(l -> ChatColor.stripColor(l).contains(text)).count();
    }

    @Test
    void messagesPageClicksWriteOverridesRedrawAndSteerTheNextDeath() throws IOException {
        start(null);
        StandInPlayer alex = Game.join("Alex", false);
        StandInPlayer bob = Game.join("Bob", false);
        Game.teleport(bob, new Location(server.world(), 500, 64, 0));
        Game.command(steve, "deathplus gui");
        // Slot 11 on the main page opens the messages page.
        click(11, ClickType.LEFT);
        assertEquals("Death Messages Settings", title());

        click(14, ClickType.MIDDLE);      // GLOBAL -> WORLD
        click(14, ClickType.MIDDLE);      // WORLD -> RADIUS
        click(16, ClickType.SHIFT_LEFT);  // delay 1 -> 6
        click(23, ClickType.LEFT);        // suppress vanilla message off
        assertEquals("Death Messages Settings", title());
        assertTrue(lore(14).contains("Current: RADIUS"), lore(14));
        assertTrue(lore(16).contains("Current: 6"), lore(16));
        assertTrue(lore(23).contains("Current: OFF"), lore(23));
        FileConfiguration saved = file("death-messages-overrides.yml");
        // Each click saved at once; broadcast-mode went from GLOBAL to WORLD to RADIUS.
        assertEquals("RADIUS", saved.getString("settings.broadcast-mode"));
        assertEquals(6, saved.getInt("settings.send-delay-ticks"));
        // With a default of true, only an explicitly saved false passes.
        assertFalse(saved.getBoolean("settings.suppress-event-death-message", true));

        // The vanilla line now reaches everyone at once; DeathPlus's own (prefixed) one comes 6 ticks later.
        Game.attack(steve, alex, 30);
        // With suppression off, the game's own line reaches Bob straight away, before any tick and
        // despite his distance.
        assertEquals(1, lines(bob, "Alex was slain by Steve"));
        server.tick(5);
        // Five ticks in, the 6-tick delay has not run out yet.
        assertEquals(0, lines(steve, "\u2620"), "sent before the 6-tick delay");
        server.tick(2);
        // Two more ticks (7 in all) and the prefixed line has reached Steve exactly once.
        assertEquals(1, lines(steve, "\u2620"));
        assertEquals(0, lines(bob, "\u2620"), "Bob is 500 blocks away, outside the 120-block radius");
    }

    @Test
    void spectatePageClicksWriteOverridesRedrawAndSteerTheNextCinematic() throws IOException {
        start(null);
        StandInPlayer alex = Game.join("Alex", false);
        // Slot 12 saves Steve's position as the respawn spot, so its z of 20 appears in the file.
        Game.teleport(steve, new Location(server.world(), 10, 64, 20));
        Game.command(steve, "deathplus gui spectate");
        click(12, ClickType.LEFT);         // respawn location = Steve's position
        click(19, ClickType.SHIFT_RIGHT);  // multiplier 1.0 -> 0.75
        click(19, ClickType.SHIFT_RIGHT);  // -> 0.5
        click(14, ClickType.LEFT);         // death title off
        assertEquals("Death Spectate Settings", title());
        assertTrue(lore(14).contains("Current: OFF"), lore(14));
        assertTrue(lore(19).contains("Current: 0.50"), lore(19));
        FileConfiguration saved = file("death-spectate-overrides.yml");
        assertFalse(saved.getBoolean("ui.showTitle", true));
        assertEquals(0.5, saved.getDouble("profiles.durationMultiplier"), 1e-9);
        assertEquals(20.0, saved.getDouble("respawn.spawn.z"), 1e-9);

        int half = cinematicTicks(alex);
        // The death title was switched off, so none was shown.
        assertEquals("", alex.lastTitle());
        // Alex comes back at Steve's saved spot, x 10 and z 20.
        assertEquals(10.0, alex.getLocation().getX(), 1e-9);
        assertEquals(20.0, alex.getLocation().getZ(), 1e-9);

        Game.command(steve, "deathplus gui spectate");
        click(19, ClickType.SHIFT_LEFT);
        click(19, ClickType.SHIFT_LEFT);  // back to 1.0
        int full = cinematicTicks(alex);
        // Ten ticks of slack: with a full run of 200 ticks, the half run may take up to 105.
        assertTrue(half * 2 <= full + 10, "half the multiplier, about half as long: " + full + " -> " + half);

        // Instant respawn off: the respawn screen is back, so the next death waits for the click.
        Game.command(steve, "deathplus gui spectate");
        // Slot 10 switches instant respawn off.
        click(10, ClickType.LEFT);
        steve.closeInventory();
        Game.attack(steve, alex, 30);
        server.tick(2);
        // Alex stays dead, because the respawn screen waits for a click.
        assertTrue(alex.isDead());
    }

    /** Steve closes the page and kills Alex; ticks until Alex's cinematic hands him back in survival. */
    private int cinematicTicks(StandInPlayer alex) {
        steve.closeInventory();
        // Alex is put back at the same spot before each run, since the previous cinematic left him
        // at the saved respawn spot.
        Game.teleport(alex, new Location(server.world(), 0.5, 64, 0.5));
        Game.attack(steve, alex, 30);
        server.tick(2);
        // Spectator mode shows that the cinematic has begun.
        assertEquals(GameMode.SPECTATOR, alex.getGameMode());
        // Starts at 2 to count the two ticks already run.
        int ticks = 2;
        // Stops at 2000 ticks so a cinematic that never ends cannot hang the test; the count then
        // reads 2000.
        while (alex.getGameMode() == GameMode.SPECTATOR && ticks < 2000) {
            server.tick(1);
            ticks++;
        }
        return ticks;
    }

    @Test
    void messageCyclesWrapAndRadiusDelayAndThresholdFloorAtZero() throws IOException {
        // The YAML gives an unknown delivery mode, plus a radius of 15 and a delay of 2 as
        // starting points.
        DeathPlusPlugin plugin = start("settings:\n  delivery-mode: bogus\n  radius-blocks: 15\n  send-delay-ticks: 2\n");
        Game.command(steve, "deathplus gui messages");
        List<Object> seen = new ArrayList<>();

        // An unknown mode restarts the cycle at CHAT: CHAT, EVENT, BOTH, CHAT.
        for (int i = 0; i < 4; i++) {
            click(12, ClickType.LEFT);
            // Reads the module's live config, so each value is checked right after its own click.
            seen.add(plugin.deathMessages().getConfig().getString("settings.delivery-mode"));
        }
        assertEquals(List.of("CHAT", "EVENT", "BOTH", "CHAT"), seen);

        // Middle cycles GLOBAL, WORLD, RADIUS, GLOBAL; left and right move only the radius, floored at 0.
        seen.clear();
        for (ClickType t : List.of(ClickType.MIDDLE, ClickType.MIDDLE, ClickType.MIDDLE, ClickType.RIGHT,
                ClickType.RIGHT, ClickType.SHIFT_LEFT, ClickType.LEFT)) {
            click(14, t);
            seen.add(plugin.deathMessages().getConfig().getString("settings.broadcast-mode") + " " + plugin.deathMessages().getConfig().getInt("settings.radius-blocks"));
        }
        // Traced: three middle clicks cycle the mode back to GLOBAL; right takes 10 off (15 to 5,
        // then 5 to 0 after the floor), shift-left adds 50 and left adds 10.
        assertEquals(List.of("WORLD 15", "RADIUS 15", "GLOBAL 15", "GLOBAL 5", "GLOBAL 0", "GLOBAL 50", "GLOBAL 60"), seen);

        // Delay: shift steps by 5 and floors at 0; a middle click keeps it.
        seen.clear();
        for (ClickType t : List.of(ClickType.SHIFT_RIGHT, ClickType.LEFT, ClickType.MIDDLE)) {
            click(16, t);
            seen.add(plugin.deathMessages().getConfig().getInt("settings.send-delay-ticks"));
        }
        // From 2, shift-right takes 5 and floors at 0; left adds 1; middle leaves 1.
        assertEquals(List.of(0, 1, 1), seen);

        // Long range: middle toggles the flag only; the threshold moves by 1 or 5 and floors at 0.
        seen.clear();
        for (ClickType t : List.of(ClickType.MIDDLE, ClickType.RIGHT, ClickType.SHIFT_RIGHT, ClickType.SHIFT_LEFT)) {
            click(24, t);
            seen.add(plugin.deathMessages().getConfig().getBoolean("settings.long-range-attacks-count-as-projectiles") + " "
                    + plugin.deathMessages().getConfig().getDouble("settings.long-range-projectile-threshold-blocks"));
        }
        // Middle turns the flag off and leaves the threshold at 5.0; right takes 1, shift-right
        // takes 5 (4.0 floored to 0.0) and shift-left adds 5.
        assertEquals(List.of("false 5.0", "false 4.0", "false 0.0", "false 5.0"), seen);
        // The lore shows the threshold to two decimals.
        assertTrue(lore(24).contains("Enabled: OFF") && lore(24).contains("Threshold: 5.00"), lore(24));

        // Duckshot: left flips the integration, right the custom message keys.
        click(20, ClickType.LEFT);
        assertTrue(plugin.deathMessages().getConfig().getBoolean("settings.duckshot-integration-enabled"));
        assertFalse(plugin.deathMessages().getConfig().getBoolean("settings.duckshot-custom-messages-enabled"));
        click(20, ClickType.RIGHT);
        assertTrue(plugin.deathMessages().getConfig().getBoolean("settings.duckshot-custom-messages-enabled"));
        assertTrue(lore(20).contains("Integration: ON") && lore(20).contains("Custom Duckshot keys: ON"), lore(20));
        // The file holds the mode left by the last middle click, GLOBAL.
        assertEquals("GLOBAL", file("death-messages-overrides.yml").getString("settings.broadcast-mode"));
    }

    @Test
    void multiplierStepsAndClampsBetweenQuarterAndThree() throws IOException {
        DeathPlusPlugin plugin = start(null);
        Game.command(steve, "deathplus gui spectate");
        // Left adds 0.1 to the default 1.0.
        click(19, ClickType.LEFT);
        assertTrue(lore(19).contains("Current: 1.10"), lore(19));
        // Nine steps of 0.25 from 1.10 would reach 3.35, so the value is clamped at 3.0.
        for (int i = 0; i < 9; i++) click(19, ClickType.SHIFT_LEFT);
        assertEquals(3.0, plugin.deathSpectate().getConfig().getDouble("profiles.durationMultiplier"), 1e-9);
        // Twelve steps of 0.25 down from 3.0 would reach 0.0, so the value is clamped at 0.25.
        for (int i = 0; i < 12; i++) click(19, ClickType.SHIFT_RIGHT);
        assertEquals(0.25, plugin.deathSpectate().getConfig().getDouble("profiles.durationMultiplier"), 1e-9);
        // Middle leaves the value as it is, and it is saved as 0.25.
        click(19, ClickType.MIDDLE);
        assertTrue(lore(19).contains("Current: 0.25"), lore(19));
        assertEquals(0.25, file("death-spectate-overrides.yml").getDouble("profiles.durationMultiplier"), 1e-9);
    }

    @Test
    void mainPageNavigatesOpensEditorsAndReloadBringsBackADisabledSpectate() throws Exception {
        DeathPlusPlugin plugin = start(null);
        Game.command(steve, "deathplus gui");
        // Slot 15 on the main page opens the spectate page, whose slot 24 opens the editor.
        click(15, ClickType.LEFT);
        assertEquals("Death Spectate Settings", title());
        click(24, ClickType.LEFT);
        assertEquals("DeathSpectate Editor", title());
        Game.command(steve, "deathplus gui spectate");
        click(25, ClickType.LEFT);
        assertEquals("DeathSpectate UI Messages", title());
        Game.command(steve, "deathplus gui messages");
        // Slot 26 on the messages page leads back to the main page.
        click(26, ClickType.LEFT);
        assertEquals("Death+ Settings", title());
        // The filler pane ignores even a shift-click, and the About button at slot 26 leaves the
        // main page open.
        click(0, ClickType.SHIFT_LEFT);   // a filler pane
        click(26, ClickType.LEFT);        // About
        assertEquals("Death+ Settings", title());

        // enable() never returns false, so a module that failed to start is stood in for by
        // stopping it and clearing the plug-in's reference.
        plugin.deathSpectate().disable();
        var field = DeathPlusPlugin.class.getDeclaredField("deathSpectate");
        field.setAccessible(true);
        field.set(plugin, null);
        Game.command(steve, "deathplus gui");
        // The main page redraws the spectate entry as disabled.
        assertTrue(lore(15).contains("Status: Disabled"), lore(15));
        click(15, ClickType.LEFT);
        // With the module gone, the spectate page shows a barrier at slot 13 and a black pane at
        // slot 10.
        assertEquals(Material.BARRIER, steve.getOpenInventory().getTopInventory().getItem(13).getType());
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, steve.getOpenInventory().getTopInventory().getItem(10).getType());
        click(13, ClickType.LEFT);
        // After these two clicks the main page is open again, as the later check of slot 15's lore
        // shows.
        click(26, ClickType.LEFT);

        // Reload re-reads hand-edited overrides and starts DeathSpectate again.
        File overrides = dir.resolve("plugins/DeathPlus/death-messages-overrides.yml").toFile();
        // The file is replaced by hand with only a delivery mode.
        Files.writeString(overrides.toPath(), "settings:\n  delivery-mode: BOTH\n");
        // Slot 22 reloads: the edited mode is read back and DeathSpectate is started again.
        click(22, ClickType.LEFT);
        assertEquals("BOTH", plugin.deathMessages().getConfig().getString("settings.delivery-mode"));
        assertNotNull(plugin.deathSpectate());
        assertTrue(lore(15).contains("Status: Enabled"), lore(15));
        // The reload confirmation reaches Steve exactly once.
        assertEquals(1, lines(steve, "Reloaded DeathPlus configs."));
    }
}

/*
 * Starts the DeathPlus plugin on a fresh server in a temporary folder and checks its life cycle.
 * It covers the files written on first start, both modules enabled and then disabled on stop, a
 * one-time copy of legacy config folders, and a stop that writes editor overrides still waiting on
 * a delayed save. Log lines are gathered by a handler on the root logger. That handler must be
 * attached before the server starts for startup messages to be caught. Each test stops its own
 * server, and restarting over the same folder is how persistence across restarts is checked.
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
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import co.priveza.StandIn;
import standin.StandInServer;
import standin.world.Game;
import standin.world.StandInPlayer;

class StartTest {

    @TempDir
    Path dir;

    /**
     * Raw message text of each record capture receives, in arrival order; it is never cleared, so
     * it keeps growing across restarts within one test.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * Hung on the root logger, so it sees records that propagate up from plugin loggers; it keeps
     * only getMessage(), unformatted, which is why the checks match message endings instead of
     * whole lines.
     */
    private final Handler capture = new Handler() {
        @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    private StandInServer start() {
        StandInServer server = StandIn.start(dir);
        // Attached only after startup, so messages logged while enabling are missed; the first
        // test attaches the handler itself before starting for that reason.
        Logger.getLogger("").addHandler(capture);
        return server;
    }

    @Test
    void firstStartWritesFilesEnablesBothModulesAndStopDisablesThem() {
        Logger.getLogger("").addHandler(capture);
        StandInServer server = StandIn.start(dir);
        File data = new File(dir.toFile(), "plugins/DeathPlus");
        // All three default files must exist right after the first start, before any command has
        // run.
        for (String name : List.of("config.yml", "death-messages.yml", "death-spectate.yml")) {
            assertTrue(new File(data, name).isFile(), name);
        }
        DeathPlusPlugin plugin = (DeathPlusPlugin) server.getPluginManager().getPlugin("DeathPlus");
        assertTrue(plugin.isEnabled());
        assertNotNull(plugin.deathMessages());
        assertNotNull(plugin.deathSpectate());
        // endsWith leaves room for whatever text precedes this summary in the logged message.
        assertTrue(log.stream().anyMatch(l -> l.endsWith("Modules: DeathMessages=ENABLED, DeathSpectate=ENABLED")), log.toString());

        server.stop();
        assertFalse(plugin.isEnabled());
        // Disabling must drop both module references, so the getters return null after stop.
        assertEquals(null, plugin.deathSpectate());
        assertEquals(null, plugin.deathMessages());
        assertTrue(log.stream().anyMatch(l -> l.endsWith("[DeathSpectate] Disabled.")), log.toString());
        Logger.getLogger("").removeHandler(capture);
    }

    @Test
    void legacyFilesAreCopiedOnceAndPreferThePrivezaFolder() throws IOException {
        File plugins = new File(dir.toFile(), "plugins");
        // Both legacy folders hold config.yml and the prefixed one must win; death-messages.yml
        // exists only under DeathSuite, so it shows that a file missing from the preferred folder
        // is still taken from the other.
        write(new File(plugins, "PRIVEZA-DeathSuite/config.yml"), "messages:\n  reloaded: '&aFrom PRIVEZA'\n");
        write(new File(plugins, "DeathSuite/config.yml"), "messages:\n  reloaded: '&aFrom DeathSuite'\n");
        write(new File(plugins, "DeathSuite/death-messages.yml"), "settings:\n  send-delay-ticks: 7\n");
        StandInServer server = start();
        File data = new File(plugins, "DeathPlus");
        assertEquals("&aFrom PRIVEZA", YamlConfiguration.loadConfiguration(new File(data, "config.yml")).getString("messages.reloaded"));
        assertEquals(7, YamlConfiguration.loadConfiguration(new File(data, "death-messages.yml")).getInt("settings.send-delay-ticks"));
        server.stop();

        // A second start leaves the migrated (and since edited) copy alone.
        write(new File(data, "death-messages.yml"), "settings:\n  send-delay-ticks: 3\n");
        server = start();
        // 3, not 7: the legacy DeathSuite file is still on disk, so this shows the copy does not
        // run again over an existing DeathPlus file.
        assertEquals(3, YamlConfiguration.loadConfiguration(new File(data, "death-messages.yml")).getInt("settings.send-delay-ticks"));
        server.stop();
    }

    @Test
    void stopWritesOverridesStillWaitingToBeSaved() {
        StandInServer server = start();
        StandInPlayer steve = Game.join("Steve", true);
        // Adding a stage in the animation editor saves its overrides a second later.
        Game.command(steve, "deathspectate editor FALL");
        // Slot 48 and then slot 10 add a FOCUS_KILLER_ORBIT stage, as the editor tests show, which
        // queues an overrides save.
        Game.click(steve, 48, ClickType.LEFT);
        Game.click(steve, 10, ClickType.LEFT);
        File overrides = new File(dir.toFile(), "plugins/DeathPlus/death-spectate-overrides.yml");
        // No ticks have passed, so the one-second delayed save has not written anything yet.
        assertFalse(overrides.exists());

        // Stopping must write the pending change instead of dropping it with the unrun delayed
        // save.
        server.stop();
        assertTrue(YamlConfiguration.loadConfiguration(overrides).isList("profiles.FALL.stages"));

        // With nothing waiting, a stop leaves the file as the admin left it: deleted, to reset.
        server = start();
        // Deleted while the server runs with nothing queued, so this stop has nothing to write
        // back.
        assertTrue(overrides.delete());
        server.stop();
        assertFalse(overrides.exists());
    }

    private static void write(File f, String text) throws IOException {
        // Creates missing parent folders, such as a legacy plugin folder, before writing the file.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }
}

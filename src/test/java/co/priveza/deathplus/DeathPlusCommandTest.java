/*
 * Checks the /deathplus command on a server started fresh in a temporary folder before each test.
 * It covers console output for help, status, files and reload, and reload bringing back a
 * DeathSpectate module that was removed. It also covers each GUI page opening for a joined player,
 * and permission checks on both use and tab completion.
 */
package co.priveza.deathplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import co.priveza.StandIn;
import co.priveza.deathplus.gui.DeathPlusGuiHolder;
import standin.StandInServer;
import standin.world.Game;
import standin.world.StandInPlayer;

class DeathPlusCommandTest {

    @TempDir
    Path dir;
    private StandInServer server;

    @BeforeEach
    void start() {
        // Each test gets a new server in its own folder, so state such as a nulled module never
        // carries over.
        server = StandIn.start(dir);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private String console(String line) {
        // Only the messages this command added are returned: with 5 lines before and 2 new ones,
        // subList(5, 7) is joined with newlines.
        int before = server.console().messages().size();
        server.dispatch(server.console(), line);
        return String.join("\n", server.console().messages().subList(before, server.console().messages().size()));
    }

    @Test
    void consoleGetsHelpStatusFilesAndReload() {
        assertTrue(console("deathplus").contains("/deathplus reload"));
        // An unknown subcommand still prints the help text.
        assertTrue(console("deathplus nonsense").contains("/deathplus status"));
        String status = console("deathplus status");
        // Console output keeps its section-sign colour codes, so the checks include them.
        assertTrue(status.contains("DeathMessages: §aENABLED"), status);
        assertTrue(status.contains("DeathSpectate: §aENABLED"), status);
        assertTrue(status.contains("Active spectate sessions: §f0"), status);
        assertTrue(console("deathplus files").contains("death-spectate-overrides.yml"));
        assertTrue(console("deathplus gui").contains("Only players can use this command."));

        String reload = console("deathplus reload");
        assertTrue(reload.contains("Reloaded configuration."), reload);
        assertTrue(reload.contains("DeathSpectate=§aON"), reload);
    }

    @Test
    void reloadStartsDeathSpectateThatWasOff() throws ReflectiveOperationException {
        // enable() never returns false, so a module that failed to start is stood in for by
        // stopping it and clearing the plug-in's reference.
        DeathPlusPlugin plugin = (DeathPlusPlugin) server.getPluginManager().getPlugin("DeathPlus");
        plugin.deathSpectate().disable();
        // getDeclaredField with setAccessible writes the field whatever its access modifier, so
        // the getter then returns null.
        var field = DeathPlusPlugin.class.getDeclaredField("deathSpectate");
        field.setAccessible(true);
        field.set(plugin, null);
        assertTrue(console("deathplus status").contains("DeathSpectate: §cDISABLED"));

        // Reload notices the missing module and starts it again.
        assertTrue(console("deathplus reload").contains("DeathSpectate is now enabled."));
        assertTrue(plugin.deathSpectate() != null);
    }

    @Test
    void playerOpensEachPageAndGetsHelp() {
        StandInPlayer steve = Game.join("Steve", true);
        // The short names dm and ds open pages too; the page name serves as the failure message.
        for (String page : List.of("main", "messages", "spectate", "dm", "ds")) {
            Game.command(steve, "deathplus gui " + page);
            assertTrue(steve.getOpenInventory().getTopInventory().getHolder() instanceof DeathPlusGuiHolder, page);
        }
        Game.command(steve, "deathplus help");
        assertTrue(steve.chat().stream().anyMatch(l -> l.contains("Permission: §fdeathplus.admin")));
    }

    @Test
    void permissionGatesCommandAndCompletion() {
        StandInPlayer alex = Game.join("Alex", false);
        Game.command(alex, "deathplus status");
        assertTrue(alex.chat().get(alex.chat().size() - 1).contains("You don't have permission"), alex.chat().toString());
        // Without permission, completion offers nothing.
        assertEquals(List.of(), server.tabComplete(alex, "deathplus "));

        alex.grant("deathsuite.admin");
        assertEquals(List.of("gui", "reload", "status", "files", "help"), server.tabComplete(alex, "deathplus "));
        // Completion from the console ignores case, so "ME" matches only messages.
        assertEquals(List.of("messages"), server.tabComplete(server.console(), "deathplus gui ME"));
    }
}

package co.priveza.deathmessages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.world.Game;
import standin.world.StandInPlayer;

/** DeathMessages with the PlaceholderAPI, VehicleMC and Duckshot stand-in plug-ins (stubs/plugins). */
class IntegrationsTest {
    @TempDir
    Path dir;
    private StandInServer server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    /** Starts with death-messages overrides (YAML) and the named stand-in plug-ins. */
    private void start(String overrides, String... standIns) throws Exception {
        Path folder = dir.resolve("plugins/DeathPlus");
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("death-messages-overrides.yml"), overrides);
        List<File> extra = new ArrayList<>(List.of(new File("target/classes")));
        for (String name : standIns) extra.add(new File("stubs/plugins/" + name));
        server = StandInServer.start(dir.toFile(), extra.toArray(new File[0]));
    }

    private void run(String line) {
        server.dispatch(server.console(), line);
    }

    /** The last chat line the player got, without colour codes. */
    private static String last(StandInPlayer p) {
        return ChatColor.stripColor(p.chat().get(p.chat().size() - 1));
    }

    /** What the player's feed placeholders give, through PlaceholderAPI's parse command. */
    private static String parse(StandInPlayer p, String text) {
        Game.command(p, "papi parse me " + text);
        return last(p);
    }

    private void kill(StandInPlayer killer, StandInPlayer victim) {
        Game.attack(killer, victim, 30);
        server.tick(2);
    }

    /** The hover text on the part of the player's last component message that shows target. */
    private static String hoverOn(StandInPlayer p, String target) {
        for (BaseComponent c : p.components().get(p.components().size() - 1)) {
            if (c.toPlainText().contains(target) && c.getHoverEvent() != null) {
                Object v = ((Text) c.getHoverEvent().getContents().get(0)).getValue();
                return ChatColor.stripColor(v instanceof BaseComponent[] b ? BaseComponent.toLegacyText(b) : (String) v);
            }
        }
        return null;
    }

    // ---- one test per job ----

    @Test
    void deathFeedPlaceholdersNameTheLatestDeath() throws Exception {
        start("", "PlaceholderAPI");
        StandInPlayer steve = Game.join("Steve", true);
        StandInPlayer alex = Game.join("Alex", false);
        kill(steve, alex);
        assertEquals("1 Steve Alex melee 0", parse(steve, "%deathplus_feed_1_visible% %deathplus_feed_1_source% "
                + "%deathplus_feed_1_victim% %deathplus_feed_1_cause% %deathplus_feed_2_visible%"));
        assertEquals(last(alex).replace("[☠] ", ""), parse(steve, "%deathplus_feed_1_message%"));
        run("deathmessages status");
        assertTrue(server.console().messages().get(server.console().messages().size() - 1).contains("placeholders=on"));
    }

    @Test
    void customDamageNearAMovingVehicleIsARunOverByItsDriver() throws Exception {
        start("settings: {vehiclemc-integration-enabled: true}", "VehicleMC");
        StandInPlayer steve = Game.join("Steve", true);
        StandInPlayer alex = Game.join("Alex", false);
        run("vehiclemc place jeep 2.5 64 0.5 0.5 Steve");
        Game.damage(alex, 30, DamageCause.CUSTOM);
        server.tick(2);
        assertEquals("[☠] Alex was run over by Steve driving a Jeep", last(alex));
    }

    @Test
    void duckshotKillsShowTheWeaponAndExplosionsCreditTheRecordedHit() throws Exception {
        start("settings: {duckshot-integration-enabled: true, duckshot-custom-messages-enabled: true}", "Duckshot");
        StandInPlayer steve = Game.join("Steve", true);
        StandInPlayer alex = Game.join("Alex", false);
        run("duckshot fire Steve Alex m4a1 RIFLE 30 &6M4A1 Carbine|Fully automatic|5.56mm");
        server.tick(2);
        assertTrue(last(alex).matches(".*(shot by Steve|Steve dropped Alex) .*M4A1 Carbine.*"), last(alex));
        assertEquals("M4A1 Carbine\nFully automatic\n5.56mm", hoverOn(alex, "M4A1 Carbine"));

        StandInPlayer bob = Game.join("Bob", false);
        run("duckshot fire Steve Bob m136 EXPLOSIVE 30 M136");
        server.tick(2);
        assertEquals("[☠] Bob was blown up by Steve using M136", last(bob));
    }
}

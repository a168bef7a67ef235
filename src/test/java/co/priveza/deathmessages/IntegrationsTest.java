/*
 * Runs DeathPlus on a StandInServer in a fresh temporary folder, loaded from target/classes
 * together with chosen plug-ins from stubs/plugins, after writing a death-messages-overrides.yml
 * for the run. Helpers cause deaths or run console commands, then tick the server two ticks so
 * delayed announcements go out. They then read the victim's newest chat line with colours
 * stripped, or resolve feed placeholders through PlaceholderAPI's "papi parse me". start may be
 * called more than once in a test, since it stops the previous server first, and the after-each
 * hook stops whichever server is left.
 */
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
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.world.Game;
import standin.world.StandInPlayer;

/** DeathMessages with the PlaceholderAPI, VehicleMC and Duckshot stand-in plug-ins (stubs/plugins). */
class IntegrationsTest {
    /**
     * JUnit gives each test its own empty folder, so overrides and saved files from one test never
     * reach the next.
     */
    @TempDir
    Path dir;
    /**
     * Stays null until start runs, which is why stop checks it: a test that fails before starting
     * must not throw again in teardown.
     */
    private StandInServer server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    /** Starts with death-messages overrides (YAML) and the named stand-in plug-ins. */
    private void start(String overrides, String... standIns) throws Exception {
        // A test that restarts with new overrides, as the no-PlaceholderAPI test does, would
        // otherwise have the old server's save overwrite the file written below.
        stop(); // first: on stop DeathPlus saves its overrides
        Path folder = dir.resolve("plugins/DeathPlus");
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("death-messages-overrides.yml"), overrides);
        // An ArrayList because List.of is immutable and the plug-in paths are appended to it;
        // target/classes holds this project's compiled plug-in.
        List<File> extra = new ArrayList<>(List.of(new File("target/classes")));
        // Each name is a path under stubs/plugins, e.g. "Duckshot" adds stubs/plugins/Duckshot.
        for (String name : standIns) extra.add(new File("stubs/plugins/" + name));
        server = StandInServer.start(dir.toFile(), extra.toArray(new File[0]));
    }

    private void run(String line) {
        server.dispatch(server.console(), line);
    }

    /** The last chat line the player got, without colour codes. */
    private static String last(StandInPlayer p) {
        // Throws IndexOutOfBoundsException when the player has had no chat yet, since size() - 1
        // is then -1.
        return ChatColor.stripColor(p.chat().get(p.chat().size() - 1));
    }

    /** What the player's feed placeholders give, through PlaceholderAPI's parse command. */
    private static String parse(StandInPlayer p, String text) {
        // With "me", PlaceholderAPI resolves the text for the sending player and answers in that
        // player's chat, so the answer is the newest line read by last.
        Game.command(p, "papi parse me " + text);
        return last(p);
    }

    private void kill(StandInPlayer killer, StandInPlayer victim) {
        // 30 damage is more than a default 20-health player has, so one hit kills, and two ticks
        // cover the default send delay of 1 tick (the delay 1 -> 6 click in SettingsGuiTest).
        Game.attack(killer, victim, 30);
        server.tick(2);
    }

    /** Runs the console line, then what the victim was last told. */
    private String after(String line, StandInPlayer victim) {
        run(line);
        server.tick(2);
        return last(victim);
    }

    /** The last line of /deathmessages status (the MythicHUD feed's). */
    private String status() {
        // Output goes to the console sender, so its newest message is the status line.
        run("deathmessages status");
        return server.console().messages().get(server.console().messages().size() - 1);
    }

    /** Deals the victim lethal damage of the cause, then what the victim was last told. */
    private String dies(StandInPlayer victim, DamageCause cause) {
        // No attacker is involved, so any credit in the message has to come from an integration's
        // records.
        Game.damage(victim, 30, cause);
        server.tick(2);
        return last(victim);
    }

    /** The hover text on the part of the player's last component message that shows target. */
    private static String hoverOn(StandInPlayer p, String target) {
        // Looks only at the newest component message, part by part, and returns the hover of the
        // first part that both shows the target text and has a hover event.
        for (BaseComponent c : p.components().get(p.components().size() - 1)) {
            if (c.toPlainText().contains(target) && c.getHoverEvent() != null) {
                // Bungee's Text hover content holds either a component array or a plain string, so
                // the value is taken as Object and converted below; only the first content entry
                // is read.
                Object v = ((Text) c.getHoverEvent().getContents().get(0)).getValue();
                // Component arrays are flattened to legacy text with colour codes, which
                // stripColor then removes, leaving e.g. "M4A1 Carbine\nFully automatic\n5.56mm".
                return ChatColor.stripColor(v instanceof BaseComponent[] b ? BaseComponent.toLegacyText(b) : (String) v);
            }
        }
        // Null when no part matches, which makes the calling assertEquals fail with null as the
        // actual value.
        return null;
    }

    // ---- one test per feature ----

    @Test
    void deathFeedPlaceholdersNameTheLatestDeath() throws Exception {
        start("", "PlaceholderAPI");
        StandInPlayer steve = Game.join("Steve", true);
        StandInPlayer alex = Game.join("Alex", false);
        kill(steve, alex);
        // Slot 1 is the newest death: visible 1, source Steve, victim Alex, cause melee; slot 2 is
        // empty after one death, so its visible flag is 0.
        assertEquals("1 Steve Alex melee 0", parse(steve, "%deathplus_feed_1_visible% %deathplus_feed_1_source% "
                + "%deathplus_feed_1_victim% %deathplus_feed_1_cause% %deathplus_feed_2_visible%"));
        // The feed message equals the chat line without its "[☠] " prefix.
        assertEquals(last(alex).replace("[☠] ", ""), parse(steve, "%deathplus_feed_1_message%"));
        assertTrue(status().contains("placeholders=on"));
    }

    @Test
    void customDamageNearAMovingVehicleIsARunOverByItsDriver() throws Exception {
        // Overrides are YAML, so a one-line flow mapping is enough to switch a setting on.
        start("settings: {vehiclemc-integration-enabled: true}", "VehicleMC");
        Game.join("Steve", true);
        StandInPlayer alex = Game.join("Alex", false);
        // Places a jeep with Steve as driver; the trailing name sets the driver, as the driverless
        // army jeep in a later test shows.
        run("vehiclemc place jeep 2.5 64 0.5 0.5 Steve");
        // CUSTOM damage with no attacker is credited to the vehicle's driver, and the id "jeep"
        // shows as "Jeep".
        assertEquals("[☠] Alex was run over by Steve driving a Jeep", dies(alex, DamageCause.CUSTOM));
    }

    @Test
    void duckshotKillsShowTheWeaponAndExplosionsCreditTheRecordedHit() throws Exception {
        start("settings: {duckshot-integration-enabled: true, duckshot-custom-messages-enabled: true}", "Duckshot");
        StandInPlayer steve = Game.join("Steve", true);
        StandInPlayer alex = Game.join("Alex", false);
        // The weapon's display name carries a colour code, and its lore lines are split on "|".
        String shown = after("duckshot fire Steve Alex m4a1 RIFLE 30 &6M4A1 Carbine|Fully automatic|5.56mm", alex);
        // The regex accepts either of two phrasings, as long as the weapon name follows the
        // killer.
        assertTrue(shown.matches(".*(shot by Steve|Steve dropped Alex) .*M4A1 Carbine.*"), shown);
        // Hovering the weapon name shows the name and its lore lines joined by newlines, with
        // colour codes stripped.
        assertEquals("M4A1 Carbine\nFully automatic\n5.56mm", hoverOn(alex, "M4A1 Carbine"));

        StandInPlayer bob = Game.join("Bob", false);
        // An EXPLOSIVE weapon type turns the line into "blown up", still naming the shooter and
        // the weapon.
        assertEquals("[☠] Bob was blown up by Steve using M136", after("duckshot fire Steve Bob m136 EXPLOSIVE 30 M136", bob));
    }

    // ---- the rules they rest on ----

    @Test
    void feedKeepsTheNewestEntriesForViewersInScopeUntilTheyExpire() throws Exception {
        // Deaths reach only viewers within 20 blocks, the feed keeps at most 2 entries, and each
        // entry lasts 1 second.
        start("settings: {broadcast-mode: RADIUS, radius-blocks: 20, duckshot-integration-enabled: true, "
                + "mythichud-feed: {max-entries: 2, timeout-seconds: 1}}", "PlaceholderAPI", "Duckshot");
        StandInPlayer steve = Game.join("Steve", true);
        StandInPlayer far = Game.join("Far", false);
        // Far is moved 100 blocks away, well outside the 20-block radius, before any death
        // happens.
        far.teleport(new Location(server.world(), 100, 64, 0));
        kill(steve, Game.join("V1", false));
        kill(steve, Game.join("V2", false));
        // Only V3 dies by a Duckshot weapon, so only slot 1 below has weapon fields.
        after("duckshot fire Steve V3 g17 PISTOL 30 &eG17", Game.join("V3", false));
        String slots = "%deathplus_feed_1_victim% %deathplus_feed_2_victim% %deathplus_feed_3_visible% %deathplus_feed_x_victim%";
        // Three deaths with room for two: slot 1 is the newest (V3), slot 2 is V2, V1 is dropped
        // and slot 3 reports not visible; the non-numeric slot x resolves to an empty string,
        // hence the trailing space.
        assertEquals("V3 V2 0 ", parse(steve, slots));
        // Far was outside the radius for all three deaths, so every slot is empty for him.
        assertEquals("  0 ", parse(far, slots));
        // A known weapon's icon wins over the cause's.
        assertEquals("g17 G17 gun_projectile \uE4AD \uE4A3", parse(steve, "%deathplus_feed_1_weapon_id% "
                + "%deathplus_feed_1_weapon_name% %deathplus_feed_1_cause% %deathplus_feed_1_icon% %deathplus_feed_2_icon%"));
        // 1100 ms is just past the 1-second timeout set above.
        Thread.sleep(1100);
        assertEquals("  0 ", parse(steve, slots));
    }

    @Test
    void withoutPlaceholderApiOrWithTheFeedOffNoPlaceholdersButDeathsAreAnnounced() throws Exception {
        // No plug-ins besides DeathPlus are loaded, so PlaceholderAPI is absent.
        start("");
        List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) { logged.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // The handler goes on the root logger, which the whole JVM shares, and without removal it
        // would keep collecting every later record.
        Logger.getLogger("").addHandler(handler);
        run("deathmessages reload");
        Logger.getLogger("").removeHandler(handler);
        // The collected log is the failure message, so a missing warning shows what was logged
        // instead.
        assertTrue(logged.stream().anyMatch(m -> m.contains("PlaceholderAPI is not installed")), logged.toString());
        StandInPlayer alex = Game.join("Alex", false);
        kill(Game.join("Steve", true), alex);
        assertTrue(last(alex).startsWith("[☠] "), last(alex));

        // A second start in the same test stops the first server; this time PlaceholderAPI is
        // present but the feed is switched off.
        start("settings: {mythichud-feed: {enabled: false}}", "PlaceholderAPI");
        StandInPlayer bob = Game.join("Bob", false);
        kill(Game.join("Steve", true), bob);
        // With the feed off the placeholder is not resolved and comes back as written.
        assertEquals("%deathplus_feed_1_visible%", parse(bob, "%deathplus_feed_1_visible%"));
        assertTrue(status().contains("placeholders=off"));
    }

    @Test
    void runOverCreditsTheNearestAliveFastVehicleInRange() throws Exception {
        start("settings: {vehiclemc-integration-enabled: true}", "VehicleMC");
        Game.join("Steve", true);
        StandInPlayer alex = Game.join("Alex", false);
        // slow-car has 0.05 where the others have 1, one vehicle is set DESTROYED by UUID, and
        // far-truck at x 5 lies farther out; with these in place Alex's death is not a run-over.
        run("vehiclemc place slow-car 0.5 64 0.5 0.05 Steve");
        run("vehiclemc place wreck 1 64 0.5 1 Steve");
        run("vehiclemc state 00000000-0000-0001-0000-000000000002 DESTROYED");
        run("vehiclemc place far-truck 5 64 0.5 1 Steve");
        assertFalse(dies(alex, DamageCause.CUSTOM).contains("run over"), last(alex));

        StandInPlayer bob = Game.join("Bob", false);
        run("vehiclemc place bus 3.5 64 0.5 1 Steve");
        run("vehiclemc place army-jeep_v2 2.5 64 0.5 1");
        run("vehiclemc place van 4 64 0.5 1 Steve");
        // Of the bus (x 3.5), the driverless army jeep (x 2.5) and the van (x 4), the army jeep is
        // nearest and is credited; with no driver the line names only the vehicle, its id turned
        // into "Army Jeep V2".
        assertEquals("[☠] Bob was run over by a Army Jeep V2", dies(bob, DamageCause.CUSTOM));

        StandInPlayer carl = Game.join("Carl", false);
        // "-" gives no driver and the rest is a display name, whose colour code and <b> tags are
        // dropped to give "Big Tank"; at x 1.5 the tank is now the nearest counted vehicle.
        run("vehiclemc place tank 1.5 64 0.5 1 - &6Big <b>Tank</b>");
        assertEquals("[☠] Carl was run over by a Big Tank", dies(carl, DamageCause.CUSTOM));
    }

    @Test
    void duckshotCreditFollowsKeysCausesAndTheLatestAttacker() throws Exception {
        // The custom key is written M4A1 while the shot uses m4a1, and the line still matches;
        // %weapon_id% keeps the shot's own case.
        start("settings: {duckshot-integration-enabled: true, duckshot-custom-messages-enabled: true}\n"
                + "death-messages: {duckshot: {pvp: {weapon-id: {M4A1: ['%victim% fell to %killer% (%weapon_id%, %weapon_type%)']}}}}",
                "Duckshot");
        Game.join("Steve", true);
        StandInPlayer bob = Game.join("Bob", false);
        StandInPlayer eve = Game.join("Eve", false);
        assertEquals("[☠] Eve fell to Steve (m4a1, RIFLE)", after("duckshot fire Steve Eve m4a1 RIFLE 30 M4A1", eve));

        // A melee kill after a hit is not the gun's; a CUSTOM death is, through the hit on the victim.
        StandInPlayer alex = Game.join("Alex", false);
        // 5 damage does not kill; it only records Steve's hit with the G17 on Alex.
        run("duckshot fire Steve Alex g17 PISTOL 5 G17");
        // Bob's melee kill goes to Bob, not to the earlier gun hit.
        kill(bob, alex);
        assertFalse(last(alex).contains("G17"), last(alex));
        StandInPlayer carl = Game.join("Carl", false);
        run("duckshot fire Steve Carl g17 PISTOL 5 G17");
        // A CUSTOM death has no attacker, so the recorded hit on Carl supplies Steve and the G17.
        assertEquals("[☠] Carl was shot by Steve using G17", dies(carl, DamageCause.CUSTOM));

        // A newer, different attacker drops the recorded hit.
        StandInPlayer dave = Game.join("Dave", false);
        run("duckshot fire Steve Dave g17 PISTOL 5 G17");
        // The pause puts wall-clock time between Steve's shot and Bob's later hit.
        Thread.sleep(300);
        Game.attack(bob, dave, 1);
        // Bob's hit came after the shot, so the recorded G17 hit is no longer used for the
        // explosion death.
        assertFalse(dies(dave, DamageCause.BLOCK_EXPLOSION).contains("G17"), last(dave));

        // A zombie named Gunner is summoned, and the fire command below names it as the shooter.
        Game.summon(EntityType.ZOMBIE, new Location(server.world(), 3, 64, 0), "Gunner");
        StandInPlayer fred = Game.join("Fred", false);
        // A mob shooter is credited by its custom name.
        assertEquals("[☠] Fred was shot by Gunner using AK", after("duckshot fire Gunner Fred ak47u RIFLE 30 AK", fred));
    }
}

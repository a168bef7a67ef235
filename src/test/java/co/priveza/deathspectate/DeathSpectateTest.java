/*
 * Drives the DeathSpectate module end to end on a server started fresh for each test in a
 * temporary folder. Players join, take damage, die and run /deathspectate, and the tests read back
 * game mode, camera position and aim, titles, sounds, boss bars and chat. Settings change by
 * editing death-spectate.yml and dispatching /deathspectate reload from the console, so each
 * change goes through the same load path as a live server. The helpers at the end turn a death
 * into its title text or into whether the camera watched a given spot. They end the session each
 * time, so the next death in the same test starts clean.
 */
package co.priveza.deathspectate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import co.priveza.StandIn;
import co.priveza.deathplus.DeathPlusPlugin;
import co.priveza.deathspectate.model.DeathProfileKey;
import standin.StandInServer;
import standin.world.Game;
import standin.world.StandInBossBar;
import standin.world.StandInInventoryView;
import standin.world.StandInPlayer;

/** The cinematic, corpse focus, rejoin and /deathspectate, driven as players and the world do. */
class DeathSpectateTest {

    @TempDir
    Path dir;
    /**
     * Reassigned when a test restarts the server over the same folder.
     */
    StandInServer server;

    @BeforeEach
    void start() {
        server = StandIn.start(dir);
    }

    @AfterEach
    void stop() {
        // Stops whichever server StandInServer.get() reports, which covers one a test restarted,
        // and does nothing when none is running.
        if (StandInServer.get() != null) StandInServer.get().stop();
    }

    // ---- one test per feature ----

    @Test
    void deathRunsTheProfileCinematicAndEndsAtSpawn() throws IOException {
        // Turns on the action bar countdown, which is read near the end of this test.
        config("ui.actionbar.enabled", true);
        StandInPlayer steve = Game.join("Steve", false);
        StandInPlayer alex = Game.join("Alex", false);
        Game.teleport(alex, at(10, 64, 0.5));

        // 25 damage is more than a player's 20 health, so the hit kills; spectator mode and the
        // title are checked only after the two ticks below.
        Game.attack(alex, steve, 25);
        assertFalse(steve.isDead(), "forceInstantRespawn respawns at once");
        server.tick(2);
        assertEquals(GameMode.SPECTATOR, steve.getGameMode());
        assertTrue(strip(steve.lastSubtitle()).contains("Alex"), steve.lastSubtitle()); // a PVP_MELEE pool entry
        assertEquals(List.of("BLOCK_BELL_RESONATE"), steve.sounds());
        assertNotNull(steve.getPotionEffect(PotionEffectType.DARKNESS));
        // Killer first: 3 blocks out and 1.5 up from Alex, looking at him.
        Location cam = steve.getLocation();
        // 3 blocks out and 1.5 up gives sqrt(3² + 1.5²) = sqrt(11.25), about 3.35 blocks from the
        // killer's feet.
        assertEquals(Math.sqrt(9 + 2.25), cam.distance(alex.getLocation()), 0.01);
        // The aim point sits 1.35 above the killer's feet, not at the feet.
        assertTrue(looksAt(cam, alex.getLocation().add(0, 1.35, 0)));
        // The four PVP_MELEE stages total 108 ticks; 2 have passed, so 106 remain, 5.3 s, and the
        // bar shows 6.
        assertEquals("Respawning in 6...", strip(((StandInBossBar) steve.bossBars().get(0)).getTitle()));

        // PVP_MELEE: 36 + 20 + 12 + 40 ticks; the corpse orbit ends high above the death spot.
        server.tick(104);
        // After 2 + 104 = 106 ticks the player is still spectating, and the corpse orbit has
        // lifted the camera above y 68, over the death spot at y 64.
        assertEquals(GameMode.SPECTATOR, steve.getGameMode());
        assertTrue(steve.getLocation().getY() > 68, steve.getLocation().toString());
        // 2 of the 108 ticks remain, and that fraction of a second still reads as 1.
        assertEquals("Respawning in 1...", strip(steve.actionBars().get(steve.actionBars().size() - 1)));
        // 4 more ticks pass the 108-tick end, so the session is over.
        server.tick(4);
        assertEquals(GameMode.SURVIVAL, steve.getGameMode());
        // (0.5, 80, 0.5) is the configured spawn, not the world spawn at y 64 where players join.
        assertEquals(at(0.5, 80, 0.5), steve.getLocation());
        assertTrue(steve.bossBars().isEmpty());
        assertNull(steve.getPotionEffect(PotionEffectType.DARKNESS));
    }

    @Test
    void taggedArmorStandNearTheDeathSpotIsWhatTheCameraWatches() throws IOException {
        // Smoothing is turned off here and in the corpse test so that the sampled aim can be held
        // to the 0.999 cosine in looksAt.
        config("corpseIntegration.enabled", true, "camera.smoothing.enabled", false);
        // The stand is 2 blocks off the death spot (0.5, 64, 0.5) on both x and z, inside the
        // corpse search radius.
        Entity body = Game.summon(EntityType.ARMOR_STAND, at(2.5, 64, -1.5), null, "deathplus_corpse");
        assertTrue(watchedAfterDeath(body));
    }

    @Test
    void quitMidSessionIsSentToSpawnOnJoinAfterARestart() {
        StandInPlayer steve = Game.join("Steve", false);
        // Lava with no recorded attacker, so the DEFAULT profile runs, as the classifier test
        // shows.
        Game.damage(steve, 50, DamageCause.LAVA);
        server.tick(5);
        // Leaving mid-cinematic has to mark the player for spawn on the next join, and that mark
        // must survive the restart below.
        Game.quit(steve);
        server.stop();

        server = StandIn.start(dir);
        steve = Game.join("Steve", false);
        steve.setGameMode(GameMode.SPECTATOR); // as a server restores it
        server.tick(2);
        // The marked player is pulled out of spectator and placed at the configured spawn two
        // ticks after joining.
        assertEquals(GameMode.SURVIVAL, steve.getGameMode());
        assertEquals(at(0.5, 80, 0.5), steve.getLocation());
        Game.quit(steve);
        steve = Game.join("Steve", false);
        server.tick(2);
        // The join point at y 64 instead of the configured spawn at y 80 shows the mark did not
        // apply twice.
        assertEquals(at(0.5, 64, 0.5), steve.getLocation(), "the mark is cleared once used");
    }

    @Test
    void adminCommandsSetSpawnReportEndAndReload() throws IOException {
        StandInPlayer admin = Game.join("Admin", true);
        StandInPlayer steve = Game.join("Steve", false);
        Game.teleport(admin, at(7, 64, 7));
        // Stores the admin's spot (7, 64, 7) as the spawn, which the session ended below then
        // uses.
        Game.command(admin, "deathspectate setspawn");
        Game.damage(steve, 50, DamageCause.LAVA);
        server.tick(2);
        Game.command(admin, "deathspectate status");
        // The admin has not died, so the only session is the victim's.
        assertTrue(said(admin, "Active sessions: 1"));

        // Ending by command restores survival and moves the player to the spawn set above at once.
        Game.command(admin, "deathspectate end Steve");
        assertTrue(said(admin, "Ended death spectate for Steve."));
        assertEquals(GameMode.SURVIVAL, steve.getGameMode());
        assertEquals(at(7, 64, 7), steve.getLocation());

        config("profiles.durationMultiplier", 2.0);
        // DEFAULT is 80 ticks, so a multiplier of 2.0 gives 160.
        assertEquals(160, module().getCameraProfile(DeathProfileKey.DEFAULT).getTotalTicks());
        // With spectate off for this player, the next death is a plain instant respawn: still
        // survival and not dead three ticks later.
        Game.command(admin, "deathspectate off Steve");
        assertTrue(said(steve, "DeathSpectate is now OFF for you."));
        Game.damage(steve, 50, DamageCause.LAVA);
        server.tick(3);
        assertEquals(GameMode.SURVIVAL, steve.getGameMode(), "spectate off: no cinematic");
        assertFalse(steve.isDead());

        Game.command(admin, "deathspectate help");
        assertTrue(said(admin, "/deathspectate end <player> - force end a spectate session"));
        // Each pair holds the argument suffix and the expected title of the menu it opens; the
        // last pair leaves the Fall editor open for the click below.
        for (String[] menu : new String[][] {{"", "Death Spectate Settings"}, {" gui", "Death Spectate Settings"},
                {" ui", "DeathSpectate UI Messages"}, {" editor", "DeathSpectate Editor"}, {" editor fall", "Editor: Fall"}}) {
            Game.command(admin, "deathspectate" + menu[0]);
            assertEquals(menu[1], strip(((StandInInventoryView) admin.getOpenInventory()).getTitle()));
        }
        Game.click(admin, 47, ClickType.LEFT); // Preview Profile
        // A preview plays in adventure mode, and stopping it gives survival back.
        assertEquals(GameMode.ADVENTURE, admin.getGameMode());
        Game.command(admin, "deathspectate preview stop");
        assertEquals(GameMode.SURVIVAL, admin.getGameMode());
    }

    // ---- the rules the features rest on ----

    @Test
    void classifierPicksTheProfileFromTheRecordedHitAndTheCause() {
        StandInPlayer steve = Game.join("Steve", false);
        StandInPlayer alex = Game.join("Alex", false);
        LivingEntity zombie = (LivingEntity) Game.summon(EntityType.ZOMBIE, at(3, 64, 0.5), null);
        LivingEntity skeleton = (LivingEntity) Game.summon(EntityType.SKELETON, at(0.5, 64, 9), null);
        Entity creeper = Game.summon(EntityType.CREEPER, at(1, 64, 1), null);

        // Both players stand at the join point, so the shot is from 0 blocks.
        assertEquals("SHOT DOWN|by Alex from 0 blocks", titleAfter(steve, () -> Game.shoot(alex, EntityType.ARROW, steve, 25)));
        // The victim now stands at the configured spawn (0.5, 80, 0.5), where the ended session
        // left him, and the skeleton at (0.5, 64, 9) is sqrt(16² + 8.5²), about 18.1 blocks away,
        // shown as 18.
        assertEquals("SHOT DOWN|from 18 blocks away", titleAfter(steve, () -> Game.shoot(skeleton, EntityType.ARROW, steve, 25)));
        assertEquals("YOU DIED|Watch your back out there", titleAfter(steve, () -> Game.attack(zombie, steve, 25)));
        assertEquals("SPLAT|That was a long way down", titleAfter(steve, () -> Game.fall(steve, 40)));
        assertEquals("DROWNED|Remember to come up for air", titleAfter(steve, () -> Game.damage(steve, 50, DamageCause.DROWNING)));
        assertEquals("BOOM|You were blown to bits", titleAfter(steve, () -> Game.explode(creeper, steve, 50)));
        // With no recorded hit, lava falls back to DEFAULT, whose 80 ticks read as 4s.
        assertEquals("YOU DIED|Respawning in 4s...", titleAfter(steve, () -> Game.damage(steve, 50, DamageCause.LAVA)));
        // A mob hit counts for 80 ticks: within them a lava death is the mob's, after them it is DEFAULT.
        Game.attack(zombie, steve, 1);
        // 20 ticks are inside the 80-tick window, so the zombie still owns the lava death.
        server.tick(20);
        assertEquals("YOU DIED|Watch your back out there", titleAfter(steve, () -> Game.damage(steve, 50, DamageCause.LAVA)));
        Game.attack(zombie, steve, 1);
        // 90 ticks are past the 80-tick window, so the hit no longer counts.
        server.tick(90);
        assertEquals("YOU DIED|Respawning in 4s...", titleAfter(steve, () -> Game.damage(steve, 50, DamageCause.LAVA)));
        // A void death respawns at the configured spawn, not at the death spot.
        Game.teleport(steve, at(20, 10, 20));
        assertEquals("LOST TO THE VOID|You fell out of the world", titleAfter(steve, () -> {
            Game.damage(steve, 50, DamageCause.VOID);
            // Checked inside the runnable, before the session is ended, so the position is the
            // respawn point the void death chose.
            assertEquals(at(0.5, 80, 0.5), steve.getLocation());
        }));
        // Below height zero (the world starts at -64) the death spot itself is the respawn point.
        Game.teleport(steve, at(20, -30, 20));
        titleAfter(steve, () -> {
            Game.damage(steve, 50, DamageCause.LAVA);
            assertEquals(at(20, -30, 20), steve.getLocation());
        });
    }

    @Test
    void profilesScaleByTheMultiplierPreferTicksAndFallBackToDefault() throws IOException {
        // ticks and seconds are both set on the FALL stage to show which one wins; DROWN is
        // removed to force the fallback, and VOID skips the cinematic.
        config("profiles.durationMultiplier", 0.5,
                "profiles.FALL.stages", List.of(Map.of("type", "HOLD", "ticks", 30, "seconds", 9)),
                "profiles.DROWN", null,
                "profiles.VOID.skipSpectate", true, "profiles.VOID.respawnSeconds", 0.5);
        // ticks 30 wins over seconds 9 (which would be 180 ticks), then 30 × 0.5 = 15.
        assertEquals(15, module().getCameraProfile(DeathProfileKey.FALL).getTotalTicks());
        assertEquals(40, module().getCameraProfile(DeathProfileKey.DROWN).getTotalTicks()); // DEFAULT's 80 halved
        // With skipSpectate only the respawn wait is left: 0.5 s is 10 ticks, not halved again by
        // the multiplier.
        assertEquals(10, module().getCameraProfile(DeathProfileKey.VOID).getTotalTicks());
        config("profiles.durationMultiplier", 0.01);
        assertEquals(20, module().getCameraProfile(DeathProfileKey.DEFAULT).getTotalTicks()); // held at 0.25
    }

    @Test
    void corpseIsFoundByDataKeyOnlyNearbyAndOnlyWhenEnabled() throws IOException {
        config("camera.smoothing.enabled", false);
        // Marked by scoreboard tag and placed within the search radius of the spawn death spot.
        Entity tagged = Game.summon(EntityType.ARMOR_STAND, at(2.5, 64, -1.5), null, "deathplus_corpse");
        assertFalse(watchedAfterDeath(tagged), "integration is off by default");

        config("corpseIntegration.enabled", true);
        // (9, 64, 9) is sqrt(8.5² + 8.5²), about 12 blocks from the death spot, too far to be
        // picked.
        tagged.teleport(at(9, 64, 9));
        assertFalse(watchedAfterDeath(tagged), "beyond the search radius");
        tagged.teleport(at(2.5, 64, -1.5));
        tagged.removeScoreboardTag("deathplus_corpse");
        // With the tag removed, only the persistent data key can mark the stand.
        tagged.getPersistentDataContainer().set(NamespacedKey.fromString("corpses:is-corpse"), PersistentDataType.BYTE, (byte) 0);
        assertFalse(watchedAfterDeath(tagged), "a data flag of 0 is no corpse");
        tagged.getPersistentDataContainer().set(NamespacedKey.fromString("corpses:is-corpse"), PersistentDataType.BYTE, (byte) 1);
        assertTrue(watchedAfterDeath(tagged), "a corpse plug-in's key");

        // The same stand still carries the key set to 1, yet in this mode it is ignored.
        config("corpseIntegration.mode", "SCOREBOARD_TAG");
        assertFalse(watchedAfterDeath(tagged), "tag mode ignores data keys");
    }

    @Test
    void bypassOnlyHoldersGetJustOnOffToggleAndOthersNothing() {
        StandInPlayer bob = Game.join("Bob", false);
        StandInPlayer steve = Game.join("Steve", false);
        Game.command(bob, "deathspectate off");
        assertTrue(said(bob, "You don't have permission to use this."));
        // Without any permission, not even the self toggles are offered.
        assertEquals(List.of(), server.tabComplete(bob, "deathspectate "));

        bob.grant("deathplus.spectate.bypass");
        // The bypass permission alone unlocks the self on, off and toggle commands, and these take
        // no further argument.
        assertEquals(List.of("on", "off", "toggle"), server.tabComplete(bob, "deathspectate "));
        assertEquals(List.of(), server.tabComplete(bob, "deathspectate off "));
        Game.command(bob, "deathspectate toggle");
        assertTrue(said(bob, "DeathSpectate is now OFF for you."));
        Game.damage(bob, 50, DamageCause.LAVA);
        server.tick(3);
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
        assertTrue(bob.bossBars().isEmpty());
        // Naming another player is refused with the self-only usage.
        Game.command(bob, "deathspectate on Steve");
        assertTrue(said(bob, "Usage: /deathspectate on"));
        Game.command(bob, "deathspectate status");
        // Both the earlier off and this status reached the permission message, so the count is 2.
        assertEquals(2, bob.chat().stream().filter(l -> strip(l).contains("don't have permission")).count());

        // The console has no self to toggle, so it has to name a player.
        server.dispatch(server.console(), "deathspectate off");
        assertTrue(server.console().messages().stream().anyMatch(l -> strip(l).contains("Console usage: /deathspectate off <player>")));
        assertEquals(List.of("Bob", "Steve"), server.tabComplete(server.console(), "deathspectate end "));
        // The lowercase prefix p still matches the uppercase profile names.
        assertEquals(List.of("PVP_MELEE", "PVP_PROJECTILE"), server.tabComplete(server.console(), "deathspectate editor p"));
        assertEquals(List.of("stop"), server.tabComplete(server.console(), "deathspectate preview "));
        assertEquals(List.of("status", "setspawn"), server.tabComplete(server.console(), "deathspectate s"));
    }

    // ---- shared setup ----

    private DeathSpectateModule module() {
        // Read again on each call, because every reload or restart can replace the module.
        return ((DeathPlusPlugin) server.plugins().getPlugin("DeathPlus")).deathSpectate();
    }

    /** Sets paths in death-spectate.yml (null removes) and runs /deathspectate reload. */
    private void config(Object... pathValues) throws IOException {
        File file = new File(dir.toFile(), "plugins/DeathPlus/death-spectate.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Reads the arguments as path and value pairs, so their count must be even; an odd count
        // runs past the array end.
        for (int i = 0; i < pathValues.length; i += 2) yaml.set((String) pathValues[i], pathValues[i + 1]);
        yaml.save(file);
        // Saved before reloading, so the module reads the new file.
        server.dispatch(server.console(), "deathspectate reload");
    }

    /** A lava death at the world spawn; during the HOLD stage, is the camera aimed at the stand rather than the spot? */
    private boolean watchedAfterDeath(Entity stand) {
        StandInPlayer steve = (StandInPlayer) server.getPlayerExact("Steve");
        // The first call joins the player; later calls reuse the one already online.
        if (steve == null) steve = Game.join("Steve", false);
        // The world spawn (0.5, 64, 0.5) is the death spot both targets below are measured from.
        Game.teleport(steve, server.world().getSpawnLocation());
        Game.damage(steve, 50, DamageCause.LAVA);
        server.tick(27);
        Location cam = steve.getLocation();
        // Ended before checking, so a later call in the same test starts from a fresh death.
        server.dispatch(server.console(), "deathspectate end Steve");
        boolean onStand = looksAt(cam, stand.getLocation().add(0, 0.8, 0));
        // 64.8 raises the death spot by the same 0.8 used for the stand; failing both means the
        // camera watched neither.
        assertTrue(onStand || looksAt(cam, at(0.5, 64.8, 0.5)), "the camera watches the stand or the death spot");
        return onStand;
    }

    /** Title and subtitle (without colours) of the cinematic that follows the death; the session is then ended. */
    private String titleAfter(StandInPlayer p, Runnable death) {
        death.run();
        // Two ticks let the cinematic show its title, as in the first test.
        server.tick(2);
        String shown = strip(p.lastTitle()) + "|" + strip(p.lastSubtitle());
        server.dispatch(server.console(), "deathspectate end " + p.getName());
        return shown;
    }

    private static boolean looksAt(Location cam, Location target) {
        Vector to = target.toVector().subtract(cam.toVector()).normalize();
        Vector dir = cam.getDirection();
        // Dot product of two unit vectors, the aim and the direction to the target, is the cosine
        // of the angle between them; > 0.999 means within about 2.6 degrees.
        return to.getX() * dir.getX() + to.getY() * dir.getY() + to.getZ() * dir.getZ() > 0.999;
    }

    private Location at(double x, double y, double z) {
        return new Location(server.world(), x, y, z);
    }

    private static boolean said(StandInPlayer p, String text) {
        return p.chat().stream().anyMatch(l -> strip(l).contains(text));
    }

    private static String strip(String s) {
        // Colour codes are stripped so that checks compare plain text.
        return ChatColor.stripColor(s);
    }
}

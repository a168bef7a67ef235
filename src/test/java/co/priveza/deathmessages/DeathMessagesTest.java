/*
 * Causes real deaths on a new server for each test and reads back chat to check which message key
 * DeathPlus picked and how it filled the placeholders. Each test first calls config(), which turns
 * every message list into a traceable key line, applies the test's own settings and reloads
 * through the console command. Deaths come from Game helpers on victims placed by at(), and
 * heard() advances one tick before reading Steve's last chat line. Component checks read the click
 * and hover events from the BaseComponent arrays Steve received. The last two tests cover the
 * /deathmessages command, its refusals and its tab completion.
 */
package co.priveza.deathmessages;

import static org.bukkit.event.entity.EntityDamageEvent.DamageCause.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.hover.content.Text;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import co.priveza.StandIn;
import co.priveza.deathplus.gui.DeathPlusGuiHolder;
import co.priveza.deathplus.gui.DeathPlusGuiType;
import standin.StandInServer;
import standin.world.Game;
import standin.world.StandInPlayer;

/**
 * Death messages from real deaths on the stand-in server. Every message list in death-messages.yml
 * is replaced by one line "key|%victim%|%killer%|%weapon%|%distance%", so a chat line shows which
 * key the plug-in chose and what it filled in. Each death has its own victim: DeathSpectate keeps
 * the dead in its cinematic (spectator, immune) for a while.
 */
class DeathMessagesTest {
    /**
     * JUnit gives every test a new empty folder, so each server starts without files left by an
     * earlier test.
     */
    @TempDir
    Path dir;
    StandInServer server;
    StandInPlayer steve;

    @BeforeEach
    void start() {
        // config() later expects plugins/DeathPlus/death-messages.yml under this folder, with a
        // death-messages section; without it getConfigurationSection returns null and the loop
        // throws.
        server = StandIn.start(dir);
        steve = Game.join("Steve", true);
    }

    @AfterEach
    void stop() {
        // Stopped after every test so the next one starts a fresh server in its own folder.
        server.stop();
    }

    /** Edits death-messages.yml as an admin would (path, value pairs), then runs /deathmessages reload. */
    private void config(Object... pathValues) throws Exception {
        File file = new File(dir.toFile(), "plugins/DeathPlus/death-messages.yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        for (String key : yml.getConfigurationSection("death-messages").getKeys(true)) {
            if (yml.isList("death-messages." + key)) {
                // getKeys(true) also yields nested paths, and isList skips plain sections such as
                // "natural". For example "natural.Lava" becomes
                // "natural.Lava|%victim%|%killer%|%weapon%|%distance%", which a lava death of C
                // renders as "natural.Lava|C|something|their fists|".
                yml.set("death-messages." + key, List.of(key + "|%victim%|%killer%|%weapon%|%distance%"));
            }
        }
        // Pairs are applied after the rewrite, so a test can also set a message list itself, as
        // anotherPluginsMessageIsKeptOnlyWhenOursIsGeneric does with a blank line. An odd count of
        // arguments throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pathValues.length; i += 2) yml.set((String) pathValues[i], pathValues[i + 1]);
        yml.save(file);
        server.dispatch(server.console(), "deathmessages reload");
    }

    /**
     * The x offset is what the %distance% checks read: a victim placed at x 10 is reported as 10
     * blocks away, and melee victims at 0 give an empty distance.
     */
    private StandInPlayer at(String name, double x) {
        StandInPlayer p = Game.join(name, false);
        p.teleport(new Location(server.world(), x + 0.5, 64, 0.5));
        return p;
    }

    /**
     * A null name gives an unnamed mob, whose messages use mob.* keys, while a named one uses
     * namedmob.* keys.
     */
    private LivingEntity mob(EntityType type, String name) {
        return (LivingEntity) Game.summon(type, server.world().getSpawnLocation(), name);
    }

    /** After a tick (the default send delay), the last chat line Steve got, without colours. */
    private String heard() {
        server.tick(1);
        return last(steve);
    }

    private static String last(StandInPlayer p) {
        // An empty chat gives "" so the assertion reports a mismatch instead of an index error.
        return p.chat().isEmpty() ? "" : ChatColor.stripColor(p.chat().get(p.chat().size() - 1));
    }

    private static DeathPlusGuiType page(StandInPlayer p) {
        // The cast fails the test with ClassCastException when the open top inventory is not a
        // DeathPlus GUI.
        return ((DeathPlusGuiHolder) p.getOpenInventory().getTopInventory().getHolder()).type();
    }

    private static String hover(BaseComponent c) {
        // The first hover content is a Text whose value is a BaseComponent array; its plain text
        // keeps the line breaks, as in "AK-47\nFast\nLoud".
        Object value = ((Text) c.getHoverEvent().getContents().get(0)).getValue();
        return ChatColor.stripColor(BaseComponent.toPlainText((BaseComponent[]) value));
    }

    @Test
    void playerKillsNameKillerWeaponAndDistance() throws Exception {
        config();
        steve.setItemInMainHand(Game.item("diamond_sword", "&bExcalibur"));
        Game.attack(steve, at("A", 0), 30);
        // The custom-named sword gives the Custom key, and its name shows without colour codes.
        assertEquals("[☠] pvp.PlayerCustom|A|Steve|Excalibur|", heard());
        // The held sword is not the weapon of a projectile.
        Game.shoot(steve, EntityType.ARROW, at("B", 10), 30);
        // "their fists" is what the message shows when no weapon is credited.
        assertEquals("[☠] pvp.PlayerArrow|B|Steve|their fists|10", heard());
        Game.shoot(steve, EntityType.TRIDENT, at("C", 12), 30);
        assertEquals("[☠] pvp.PlayerTrident|C|Steve|their fists|12", heard());
        // 7 blocks is beyond the 5-block threshold: the melee hit counts as a projectile.
        Game.attack(steve, at("D", 7), 30);
        assertEquals("[☠] pvp.PlayerProjectileCustom|D|Steve|Excalibur|7", heard());
    }

    @Test
    void mobKillsUseTheMobKeyOrTheDefaults() throws Exception {
        config();
        Game.attack(mob(EntityType.ZOMBIE, null), at("A", 0), 30);
        // The killer name is the readable entity type; the %distance% stays empty for melee.
        assertEquals("[☠] mob.Zombie|A|Zombie|their fists|", heard());
        Game.shoot(mob(EntityType.SKELETON, null), EntityType.ARROW, at("B", 9), 30);
        assertEquals("[☠] mob.Skeleton|B|Skeleton|their fists|9", heard());
        Game.explode(mob(EntityType.CREEPER, null), at("C", 0), 30);
        assertEquals("[☠] mob.Creeper|C|Creeper|their fists|", heard());
        Game.attack(mob(EntityType.ZOMBIE, "Bob"), at("D", 0), 30);
        // Naming the zombie moves it from mob.Zombie to the named-mob default, and the killer
        // becomes its name.
        assertEquals("[☠] namedmob.DefaultMelee|D|Bob|their fists|", heard());
        // A pig has no key of its own.
        Game.attack(mob(EntityType.PIG, null), at("E", 0), 30);
        assertEquals("[☠] mob.DefaultMelee|E|Pig|their fists|", heard());
    }

    @Test
    void mobFallbacksByAttackKindAndNamedMobsSwitchedOff() throws Exception {
        config();
        Game.shoot(mob(EntityType.SKELETON, "Robin"), EntityType.ARROW, at("A", 0), 30);
        assertEquals("[☠] namedmob.DefaultProjectile|A|Robin|their fists|", heard());
        Game.explode(mob(EntityType.CREEPER, "Boom"), at("B", 0), 30);
        assertEquals("[☠] namedmob.DefaultExplosion|B|Boom|their fists|", heard());
        config("settings.use-named-mob-messages", false);
        Game.attack(mob(EntityType.ZOMBIE, "Bob"), at("C", 0), 30);
        assertEquals("[☠] mob.Zombie|C|Zombie|their fists|", heard());
    }

    @Test
    void naturalDeathsAndKillAwareOnes() throws Exception {
        config();
        // Map.of iterates in no fixed order; that is harmless because each cause gets its own
        // victim named by its ordinal.
        Map<DamageCause, String> keys = Map.of(VOID, "VoidFall", DROWNING, "Drowning", LAVA, "Lava",
                FIRE, "FireBlock", FIRE_TICK, "FireTick", SUFFOCATION, "Suffocation", STARVATION, "Starvation",
                POISON, "PotionPoison", WITHER, "PotionWither", MAGIC, "PotionHarming");
        keys.forEach((cause, key) -> {
            Game.damage(at("N" + cause.ordinal(), 0), 100, cause);
            assertEquals("[☠] natural." + key + "|N" + cause.ordinal() + "|something|their fists|", heard());
        });
        StandInPlayer shortFall = at("S", 0);
        // The default 20 health minus 19 leaves one point, and a 4-block fall deals one, so a
        // short fall is the killing blow.
        Game.damage(shortFall, 19, CONTACT);
        Game.fall(shortFall, 4);
        assertEquals("[☠] natural.FallShort|S|something|their fists|", heard());
        Game.fall(at("L", 0), 40);
        assertEquals("[☠] natural.FallLong|L|something|their fists|", heard());
        StandInPlayer parachutist = at("P", 0);
        // String in slot 5 is what makes this 40-block fall a parachute death.
        parachutist.getInventory().setItem(5, Game.item("string", null));
        Game.fall(parachutist, 40);
        assertEquals("[☠] natural.FallParachute|P|something|their fists|", heard());
        // Steve's hit is recorded by DamageListener; the death within the window names him.
        StandInPlayer pushed = at("K", 0);
        steve.setItemInMainHand(Game.item("diamond_sword", null));
        // One damage point does not kill; it only records Steve and his sword for the fall that
        // follows.
        Game.attack(steve, pushed, 1);
        Game.fall(pushed, 40);
        assertEquals("[☠] natural.FallKillWeapon|K|Steve|Diamond Sword|", heard());
        // TNT that Steve lit is credited to him and the weapon he holds.
        Game.explode(steve, at("T", 0), 30);
        assertEquals("[☠] natural.TNTKillWeapon|T|Steve|Diamond Sword|", heard());
    }

    @Test
    void trackedAttackersAreShootersAndMobsWithinTheWindow() throws Exception {
        config();
        StandInPlayer shot = at("A", 5);
        // The arrow does not kill; the void death afterwards is still credited to the shooter.
        Game.shoot(steve, EntityType.ARROW, shot, 1);
        Game.damage(shot, 100, VOID);
        assertEquals("[☠] natural.VoidKill|A|Steve|their fists|", heard());
        StandInPlayer bitten = at("B", 0);
        Game.attack(mob(EntityType.CAVE_SPIDER, null), bitten, 1);
        Game.damage(bitten, 100, DROWNING);
        assertEquals("[☠] natural.DrowningKill|B|Cave Spider|their fists|", heard());
        // A hit older than the window is not a kill.
        config("settings.last-attacker-window-seconds", 0);
        StandInPlayer late = at("C", 0);
        Game.attack(steve, late, 1);
        // With a window of 0 seconds, sleeping ensures real time has passed since the hit, so it
        // no longer counts.
        Thread.sleep(20);
        Game.damage(late, 100, LAVA);
        assertEquals("[☠] natural.Lava|C|something|their fists|", heard());
    }

    @Test
    void parachuteRule() throws Exception {
        config();
        StandInPlayer offhand = at("A", 0);
        offhand.getInventory().setItem(5, Game.item("string", null));
        // Slot 40 is the off-hand; with string there as well, this fall gives FallLong, not
        // FallParachute.
        offhand.getInventory().setItem(40, Game.item("string", null));
        Game.fall(offhand, 40);
        assertEquals("[☠] natural.FallLong|A|something|their fists|", heard());
        StandInPlayer lowFall = at("B", 0);
        lowFall.getInventory().setItem(5, Game.item("string", null));
        Game.damage(lowFall, 19, CONTACT);
        Game.fall(lowFall, 4);
        assertEquals("[☠] natural.FallShort|B|something|their fists|", heard());
        // With the inventory requirement off and the item switched to feather, C falls with an
        // empty inventory yet gets FallParachute.
        config("parachute.require-in-inventory", false, "parachute.item", "feather");
        Game.fall(at("C", 0), 40);
        assertEquals("[☠] natural.FallParachute|C|something|their fists|", heard());
    }

    @Test
    void deliveryInChatAfterTheDelayWithTheDecoratedPrefix() throws Exception {
        config("settings.send-delay-ticks", 3);
        StandInPlayer victim = at("V", 0);
        Game.damage(victim, 100, LAVA);
        // Two of the three delay ticks have passed, so nothing should have arrived yet.
        server.tick(2);
        assertTrue(steve.chat().isEmpty(), "nothing before the delay, and the vanilla message suppressed");
        server.tick(1);
        assertEquals(List.of("[☠] natural.Lava|V|something|their fists|"),
                steve.chat().stream().map(ChatColor::stripColor).toList());
        // The victim receives the same broadcast as Steve.
        assertEquals("[☠] natural.Lava|V|something|their fists|", last(victim));
        BaseComponent skull = Arrays.stream(steve.components().get(0))
                .filter(c -> c.toPlainText().equals("☠")).findFirst().orElseThrow();
        assertEquals("https://deathplus.example", skull.getClickEvent().getValue());
        assertEquals("Death+ by PluginAuthor\nServer ip: server.example", hover(skull));
    }

    @Test
    void deliveryModesScopesAndSwitches() throws Exception {
        // Far stands 500 blocks away, in the same world, to tell the broadcast scopes apart.
        StandInPlayer far = at("Far", 500);
        config("settings.delivery-mode", "EVENT");
        Game.damage(at("A", 0), 100, LAVA);
        // The stand-in hands the event's message to every player as plain chat, not components.
        assertEquals("[☠] natural.Lava|A|something|their fists|", heard());
        // EVENT mode sends no components, so the count stays 0.
        assertEquals(0, steve.components().size());
        config("settings.delivery-mode", "BOTH");
        Game.damage(at("B", 0), 100, LAVA);
        server.tick(1);
        // Index 0 holds A's EVENT line; in BOTH mode B's death arrives twice, once through the
        // event and once as components.
        assertEquals(List.of("[☠] natural.Lava|B|something|their fists|", "[☠] natural.Lava|B|something|their fists|"),
                steve.chat().subList(1, 3).stream().map(ChatColor::stripColor).toList());
        assertEquals(1, steve.components().size());
        config("settings.delivery-mode", "CHAT", "settings.suppress-event-death-message", false);
        Game.damage(at("C", 0), 100, LAVA);
        // With suppression off, the vanilla line arrives at once, before the tick that delivers
        // ours.
        assertEquals("C tried to swim in lava", ChatColor.stripColor(steve.chat().get(3)));
        assertEquals("[☠] natural.Lava|C|something|their fists|", heard());
        config("settings.broadcast-mode", "WORLD");
        Game.damage(at("D", 0), 100, LAVA);
        assertEquals("[☠] natural.Lava|D|something|their fists|", heard());
        assertEquals("[☠] natural.Lava|D|something|their fists|", last(far));
        config("settings.broadcast-mode", "RADIUS");
        Game.damage(at("E", 0), 100, LAVA);
        assertEquals("[☠] natural.Lava|E|something|their fists|", heard());
        // RADIUS is 120 blocks, as the status output in deathmessagesCommand shows, so Far gets
        // only the vanilla line.
        assertEquals("E tried to swim in lava", last(far), "out of range: only the vanilla message");
        config("settings.enabled", false);
        Game.damage(at("F", 0), 100, LAVA);
        assertEquals("F tried to swim in lava", heard());
        // Component messages came from B, C, D and E only: A was EVENT mode and F came after the
        // module was disabled.
        assertEquals(4, steve.components().size());
    }

    @Test
    void anotherPluginsMessageIsKeptOnlyWhenOursIsGeneric() throws Exception {
        config();
        // A one-element array lets the listener read a message changed between deaths.
        String[] other = {null};
        Plugin plugin = server.getPluginManager().getPlugin("DeathPlus");
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onDeath(PlayerDeathEvent e) {
                e.setDeathMessage(other[0]);
            }
        }, plugin);
        StandInPlayer a = at("A", 0);
        a.setMetadata("fcore_death_hover_target", new FixedMetadataValue(plugin, "Zeus"));
        a.setMetadata("fcore_death_hover_text", new FixedMetadataValue(plugin, "God of thunder"));
        other[0] = "A was smitten by Zeus himself";
        Game.damage(a, 100, LIGHTNING);
        // The lightning death keeps the other plug-in's message, prefixed by ours, and its hover
        // target from the metadata.
        assertEquals("[☠] A was smitten by Zeus himself", heard());
        // The hover target takes the prefix's grey, and so does the text after it.
        List<BaseComponent> parts = Arrays.asList(steve.components().get(0));
        BaseComponent zeus = parts.stream().filter(c -> c.toPlainText().equals("Zeus")).findFirst().orElseThrow();
        assertEquals("God of thunder", hover(zeus));
        assertEquals(net.md_5.bungee.api.ChatColor.GRAY, parts.get(parts.indexOf(zeus) + 1).getColor());
        other[0] = "B was smitten by Zeus";
        Game.damage(at("B", 0), 100, LAVA);
        // Our lava message is specific, so it wins over the other plug-in's.
        assertEquals("[☠] natural.Lava|B|something|their fists|", heard());
        other[0] = "C died";
        Game.damage(at("C", 0), 100, LIGHTNING);
        // "C died" from the other plug-in is generic, so our unknown key is used instead.
        assertEquals("[☠] unknown|C|something|their fists|", heard());
        // A blank line of ours is the generic "D died", so the other plug-in's message stands.
        config("death-messages.natural.Lava", List.of(" "));
        other[0] = "D was smitten by Zeus";
        Game.damage(at("D", 0), 100, LAVA);
        assertEquals("[☠] D was smitten by Zeus", heard());
    }

    @Test
    void weaponHoverWhenTheMessageCarriesOne() throws Exception {
        config("settings.duckshot-integration-enabled", true);
        Plugin plugin = server.getPluginManager().getPlugin("DeathPlus");
        // The Duckshot keys sit on Steve as the killer; their weapon name replaces the empty hand,
        // and the key stays PlayerMelee because no custom-named item is held.
        steve.setMetadata("duckshot_weapon_id", new FixedMetadataValue(plugin, "ak47"));
        steve.setMetadata("duckshot_weapon_name", new FixedMetadataValue(plugin, "AK-47"));
        steve.setMetadata("duckshot_weapon_lore", new FixedMetadataValue(plugin, "Fast|Loud"));
        Game.attack(steve, at("A", 0), 30);
        assertEquals("[☠] pvp.PlayerMelee|A|Steve|AK-47|", heard());
        BaseComponent weapon = Arrays.stream(steve.components().get(0))
                .filter(c -> c.toPlainText().equals("AK-47")).findFirst().orElseThrow();
        // The lore lines joined with '|' become separate hover lines under the weapon name.
        assertEquals("AK-47\nFast\nLoud", hover(weapon));
    }

    @Test
    void deathmessagesCommand() throws Exception {
        StandInPlayer far = at("Far", 500);
        List<String> console = server.console().messages();
        server.dispatch(server.console(), "deathmessages help");
        assertTrue(console.stream().anyMatch(l -> ChatColor.stripColor(l)
                .equals("/deathmessages test <player> - console: test as a specific player")));
        Game.command(steve, "deathmessages gui");
        assertEquals(DeathPlusGuiType.MESSAGES, page(steve));
        steve.closeInventory();
        config("settings.broadcast-mode", "RADIUS");
        // config() ends with a reload, whose reply is the latest console line.
        assertEquals("[☠] Reloaded death-messages.yml (and overrides).", ChatColor.stripColor(console.get(console.size() - 1)));
        server.dispatch(server.console(), "deathmessages status");
        assertTrue(console.stream().anyMatch(l -> ChatColor.stripColor(l).equals("[☠] Broadcast: RADIUS (radius=120)")));
        Game.command(steve, "deathmessages test");
        assertEquals("[☠] Sent test message (RADIUS=120).", last(steve));
        // The test command broadcasts the sample message first, then replies to the sender, so the
        // sample is the second-to-last line.
        assertEquals("[☠] Steve died (test)", ChatColor.stripColor(steve.chat().get(steve.chat().size() - 2)));
        // Each mode is tested from the console against Far, who hears every time, while Steve's
        // line count shows whether he was in scope.
        for (String mode : List.of("GLOBAL", "WORLD", "RADIUS")) {
            config("settings.broadcast-mode", mode);
            int heardBefore = steve.chat().size();
            server.dispatch(server.console(), "deathmessages test Far");
            assertEquals("[☠] Far died (test)", last(far));
            // Steve is 500 blocks from Far: out of range only in RADIUS mode.
            assertEquals(mode.equals("RADIUS") ? heardBefore : heardBefore + 1, steve.chat().size());
            assertTrue(ChatColor.stripColor(console.get(console.size() - 1)).startsWith("[☠] Sent test message (" + mode));
        }
        // Completion keeps the command's own order rather than sorting alphabetically.
        assertEquals(List.of("gui", "reload", "status", "test", "help"), server.tabComplete(steve, "deathmessages "));
        assertEquals(List.of("test"), server.tabComplete(server.console(), "deathmessages t"));
        assertEquals(List.of("Far"), server.tabComplete(server.console(), "deathmessages test f"));
        StandInPlayer nobody = Game.join("Nob", false);
        // Nob joined with false and is refused both the command and any completions.
        Game.command(nobody, "deathmessages status");
        assertEquals("[☠] You don't have permission to use this.", last(nobody));
        assertEquals(List.of(), server.tabComplete(nobody, "deathmessages "));
    }

    @Test
    void deathmessagesCommandErrorPaths() {
        List<String> console = server.console().messages();
        // The GUI needs a player, so the console is refused.
        server.dispatch(server.console(), "deathmessages gui");
        assertEquals("[☠] Only players can use this command.", ChatColor.stripColor(console.get(console.size() - 1)));
        // Both a missing name and an unknown player get the usage line.
        for (String line : List.of("deathmessages test", "deathmessages test Nobody")) {
            server.dispatch(server.console(), line);
            assertTrue(ChatColor.stripColor(console.get(console.size() - 1))
                    .startsWith("[☠] Usage: /deathmessages test <player> (console)"));
        }
        // With no arguments the console gets the help, a player the GUI.
        server.dispatch(server.console(), "deathmessages");
        assertTrue(console.stream().anyMatch(l -> ChatColor.stripColor(l).equals("[☠] DeathMessages (DeathPlus module)")));
        Game.command(steve, "deathmessages");
        assertEquals(DeathPlusGuiType.MESSAGES, page(steve));
    }
}

package standin.world;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Trident;
import org.bukkit.entity.WitherSkull;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;

import standin.Out;
import standin.StandInServer;

/**
 * Stand-in server: what players and the world do. Each action fires the events a server would,
 * through Bukkit's plugin manager, and honours cancellation. Boolean results say whether the
 * action went through (its event was not cancelled).
 */
public final class Game {
    /** Everyone who has joined, for offline lookups; UUIDs are offline-mode ones, so a rejoin keeps its UUID. */
    private static final Map<UUID, String> KNOWN = new ConcurrentHashMap<>();
    /** Summoned entities get UUIDs 00000000-0000-0000-0000-000000000001 and up, so runs print alike. */
    private static final AtomicLong NEXT_ENTITY = new AtomicLong();

    private Game() {
    }

    // ---- players ----

    /** A new player at the world spawn, in survival, online; fires PlayerJoinEvent. */
    public static StandInPlayer join(String name, boolean op) {
        StandInServer server = server();
        if (server.getPlayerExact(name) != null) throw new IllegalStateException(name + " is already online");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        KNOWN.put(id, name);
        StandInPlayer p = new StandInPlayer(id, name, server.world().getSpawnLocation(), op);
        server.world().add(p);
        server.addOnline(p);
        Out.println("[join] " + name + (op ? " (op)" : ""));
        call(new PlayerJoinEvent(p));
        return p;
    }

    /** Closes any open container, fires PlayerQuitEvent, then takes the player out of the server and world. */
    public static void quit(StandInPlayer p) {
        if (!p.isOnline()) return;
        p.closeInventory();
        call(new PlayerQuitEvent(p));
        server().removeOnline(p);
        p.online = false;
        world(p).remove(p);
        Out.println("[quit] " + p.getName());
    }

    /** A player who is not online: known by name if they ever joined, else nameless. */
    public static OfflinePlayer offline(UUID id) {
        return new Offline(id, KNOWN.get(id));
    }

    private record Offline(UUID id, String name) implements OfflinePlayer {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isOnline() {
            return false;
        }
    }

    /** AsyncPlayerChatEvent; unless cancelled every online player receives "<name> message". */
    public static boolean chat(StandInPlayer p, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(p, message);
        call(event);
        // Delivery ignores the event's format and recipient set, unlike a server, which formats
        // the line with getFormat() and sends it only to getRecipients().
        if (event.isCancelled()) return false;
        String line = "<" + p.getDisplayName() + "> " + event.getMessage();
        for (StandInPlayer online : server().players()) online.sendMessage(line);
        return true;
    }

    /** Runs a command line (a leading / is allowed) as the player. */
    public static boolean command(StandInPlayer p, String line) {
        return server().dispatch(p, line);
    }

    // ---- inventories ----

    /**
     * Clicks a raw slot of the player's open view (InventoryClickEvent). Unless cancelled, an item
     * in the top inventory is taken: moved into the player's inventory, so a GUI that lets items
     * out shows it.
     */
    public static boolean click(StandInPlayer p, int rawSlot, ClickType click) {
        StandInInventoryView view = p.view();
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click);
        call(event);
        if (event.isCancelled()) return false;
        Inventory top = view.getTopInventory();
        if (rawSlot >= 0 && rawSlot < top.getSize() && top.getItem(rawSlot) != null) {
            ItemStack taken = top.getItem(rawSlot);
            top.setItem(rawSlot, null);
            // The item moves here whatever the ClickType, unlike a server, where only a
            // shift-click sends it into the player's inventory and other clicks put it on the
            // cursor.
            p.getInventory().store(taken);
            Out.println("[take] " + p.getName() + ": " + taken.getType() + " x" + taken.getAmount() + " from slot "
                    + rawSlot);
        }
        return true;
    }

    /** An item of the named material (as matchMaterial reads it), with an optional display name ('&' codes). */
    public static ItemStack item(String material, String displayName) {
        Material type = Material.matchMaterial(material);
        if (type == null || type.isAir()) throw new IllegalArgumentException("Unknown item " + material);
        ItemStack item = new ItemStack(type);
        if (displayName != null) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', displayName));
            item.setItemMeta(meta);
        }
        return item;
    }

    // ---- player actions ----

    public static boolean sneak(StandInPlayer p, boolean sneaking) {
        PlayerToggleSneakEvent event = new PlayerToggleSneakEvent(p, sneaking);
        call(event);
        if (event.isCancelled()) return false;
        p.setSneaking(sneaking);
        return true;
    }

    /** PlayerInteractEvent with the main-hand item (null when empty). */
    public static boolean interact(StandInPlayer p, Action action) {
        ItemStack held = p.getInventory().getItemInMainHand();
        PlayerInteractEvent event = new PlayerInteractEvent(p, action, held.getType().isAir() ? null : held,
                EquipmentSlot.HAND);
        call(event);
        return !event.isCancelled();
    }

    /** The swap-hands key (F): unless cancelled, the main-hand and off-hand items change places. */
    public static boolean swapHands(StandInPlayer p) {
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(p);
        call(event);
        if (event.isCancelled()) return false;
        StandInPlayerInventory inv = p.getInventory();
        // Items set by listeners through setMainHandItem or setOffHandItem are not read back,
        // unlike a server, which puts the event's items into the hands.
        ItemStack main = inv.getItem(inv.getHeldItemSlot());
        inv.setItem(inv.getHeldItemSlot(), inv.getItem(StandInPlayerInventory.OFF_HAND));
        inv.setItem(StandInPlayerInventory.OFF_HAND, main);
        return true;
    }

    /** Selects a hotbar slot (0-8); PlayerItemHeldEvent is not modelled. */
    public static void selectSlot(StandInPlayer p, int slot) {
        p.getInventory().setHeldItemSlot(slot);
    }

    /**
     * Prints what the player sees: the open container's items (slot, material, name and lore; filler
     * with a blank name left out), then the hotbar with the held slot marked "*".
     */
    public static void look(StandInPlayer p) {
        if (p.hasContainerOpen()) {
            Inventory top = p.view().getTopInventory();
            Out.println("[look] " + p.getName() + ": " + plain(p.view().getTitle()));
            for (int slot = 0; slot < top.getSize(); slot++) {
                ItemStack item = top.getItem(slot);
                if (item == null) continue;
                ItemMeta meta = item.getItemMeta();
                if (meta.hasDisplayName() && plain(meta.getDisplayName()).isBlank()) continue; // filler
                Out.println("[look]   " + slot + " " + describe(item));
            }
        }
        Out.println("[look] " + p.getName() + " hotbar:");
        StandInPlayerInventory inv = p.getInventory();
        for (int slot = 0; slot < 9; slot++) {
            ItemStack item = inv.getItem(slot);
            Out.println("[look]   " + slot + (slot == inv.getHeldItemSlot() ? "*" : "") + " "
                    + (item == null ? "-" : describe(item)));
        }
    }

    /** "MATERIAL x2 Name | lore line | lore line", colours stripped. */
    private static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType().name());
        if (item.getAmount() > 1) text.append(" x").append(item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta.hasDisplayName()) text.append(' ').append(plain(meta.getDisplayName()));
        List<String> lore = ((StandInItemMeta) meta).getLore();
        if (lore != null) for (String line : lore) text.append(" | ").append(plain(line));
        return text.toString();
    }

    // ---- damage, death and respawn ----

    /** Environmental damage (EntityDamageEvent); FALL death messages use the victim's fall distance. */
    public static boolean damage(LivingEntity victim, double amount, DamageCause cause) {
        return hurt(living(victim), new EntityDamageEvent(victim, cause, amount));
    }

    /** A fall from the given height: sets the fall distance, deals max(0, distance - 3), then lands (distance 0). */
    public static boolean fall(LivingEntity victim, float distance) {
        StandInLivingEntity v = living(victim);
        v.setFallDistance(distance);
        // No rounding here: a 4.5-block fall deals 1.5, while vanilla rounds fall damage up and
        // would deal 2.
        double amount = Math.max(0, distance - 3);
        boolean hurt = amount > 0 && hurt(v, new EntityDamageEvent(v, DamageCause.FALL, amount));
        v.setFallDistance(0);
        return hurt;
    }

    /** A melee hit (ENTITY_ATTACK, damager = attacker). */
    public static boolean attack(LivingEntity attacker, LivingEntity victim, double amount) {
        if (attacker.isDead()) return false;
        return hurt(living(victim), new EntityDamageByEntityEvent(attacker, victim, DamageCause.ENTITY_ATTACK, amount));
    }

    /**
     * A projectile hit: the projectile is spawned at the shooter's eyes facing the victim, with the
     * shooter set, hits (PROJECTILE, damager = projectile), and is then removed.
     */
    public static boolean shoot(LivingEntity shooter, EntityType projectile, LivingEntity victim, double amount) {
        return shoot(shooter, projectile, victim, amount, p -> { });
    }

    /** As above; loaded sees the projectile before it hits, as a plug-in tagging its own bullet does. */
    public static boolean shoot(LivingEntity shooter, EntityType projectile, LivingEntity victim, double amount,
                                Consumer<Projectile> loaded) {
        Location eye = shooter.getEyeLocation();
        Vector towards = victim.getLocation().add(0, living(victim).height() / 2, 0).toVector()
                .subtract(eye.toVector());
        if (towards.lengthSquared() > 0) eye.setDirection(towards);
        StandInProjectile p = StandInProjectile.create(projectile, nextId(), eye);
        if (p == null) throw new IllegalArgumentException(projectile + " is not a projectile");
        p.setShooter(shooter);
        loaded.accept(p);
        StandInWorld world = (StandInWorld) eye.getWorld();
        world.add(p);
        boolean hit = hurt(living(victim), new EntityDamageByEntityEvent(p, victim, DamageCause.PROJECTILE, amount));
        world.remove(p);
        return hit;
    }

    /**
     * An explosion hit (ENTITY_EXPLOSION, damager = the creeper or TNT), which then is gone. A player
     * as the source lights TNT at their feet first, as flint and steel does, so the TNT's source is them.
     */
    public static boolean explode(Entity source, LivingEntity victim, double amount) {
        if (source instanceof Player lighter) {
            StandInTNTPrimed tnt = (StandInTNTPrimed) summon(EntityType.TNT, lighter.getLocation(), null);
            tnt.setSource(lighter);
            source = tnt;
        }
        boolean hit = hurt(living(victim),
                new EntityDamageByEntityEvent(source, victim, DamageCause.ENTITY_EXPLOSION, amount));
        boolean exploded = source instanceof Creeper || source instanceof TNTPrimed;
        if (exploded && source instanceof StandInEntity e && e.inWorld) {
            e.dead = true;
            world(e).remove(e);
        }
        return hit;
    }

    private static boolean hurt(StandInLivingEntity victim, EntityDamageEvent event) {
        if (!victim.isValid()) return false;
        DamageCause cause = event.getCause();
        // Invulnerable entities and players in creative or spectator take only void and /kill damage, with no event.
        boolean bypass = cause == DamageCause.VOID || cause == DamageCause.KILL;
        boolean immune = victim.isInvulnerable() || victim instanceof StandInPlayer p
                && (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR);
        if (immune && !bypass) return false;
        call(event);
        if (event.isCancelled()) return false;
        // There is no damage cooldown: every uncancelled call deals its damage, while a server
        // ignores most hits that land during the victim's no-damage ticks.
        double dealt = event.getFinalDamage();
        victim.setLastDamageCause(event);
        Entity causing = event.getDamageSource().getCausingEntity();
        if (causing instanceof Player killer && killer != victim) {
            victim.killer = killer;
            victim.killerTick = server().scheduler().currentTick();
        }
        victim.health = Math.max(0, victim.health - dealt);
        Out.println(String.format(Locale.ROOT, "[damage] %s took %.1f (%s), health %.1f", victim.getName(), dealt,
                cause, victim.health));
        if (victim.health <= 0) die(victim, event);
        return true;
    }

    /**
     * A player: PlayerDeathEvent with a vanilla-like message, which (if any is left after the
     * listeners) goes to every player; dead until respawned, at once when DO_IMMEDIATE_RESPAWN is
     * on. A mob: EntityDeathEvent, then it is removed from the world.
     */
    private static void die(StandInLivingEntity victim, EntityDamageEvent cause) {
        victim.dead = true;
        if (victim instanceof StandInPlayer p) {
            PlayerDeathEvent event = new PlayerDeathEvent(p, deathMessage(p, cause));
            call(event);
            p.closeInventory();
            String message = event.getDeathMessage();
            if (message != null && !message.isEmpty()) {
                Out.println("[death] " + plain(message));
                for (StandInPlayer online : server().players()) online.sendMessage(message);
            } else {
                Out.println("[death] " + p.getName() + " (no death message)");
            }
            if (Boolean.TRUE.equals(world(p).getGameRuleValue(GameRule.DO_IMMEDIATE_RESPAWN))) respawn(p);
        } else {
            call(new EntityDeathEvent(victim));
            world(victim).remove(victim);
            Out.println("[death] " + victim.getName() + " died");
        }
    }

    private static String deathMessage(StandInPlayer p, EntityDamageEvent event) {
        String who = p.getDisplayName();
        Entity direct = event.getDamageSource().getDirectEntity();
        Entity causing = event.getDamageSource().getCausingEntity();
        String by = causing != null ? shownName(causing) : direct != null ? shownName(direct) : null;
        return switch (event.getCause()) {
            case ENTITY_ATTACK, ENTITY_SWEEP_ATTACK -> by != null ? who + " was slain by " + by : who + " died";
            case PROJECTILE -> {
                if (by == null) yield who + " was shot";
                if (direct instanceof Trident) yield who + " was impaled by " + by;
                if (direct instanceof WitherSkull) yield who + " was shot by a skull from " + by;
                if (direct instanceof Fireball) yield who + " was fireballed by " + by;
                if (direct instanceof Arrow) yield who + " was shot by " + by;
                yield who + " was pummeled by " + by;
            }
            case ENTITY_EXPLOSION -> causing != null ? who + " was blown up by " + by : who + " blew up";
            case BLOCK_EXPLOSION -> who + " blew up";
            case FALL -> p.getFallDistance() > 5 ? who + " fell from a high place" : who + " hit the ground too hard";
            case DROWNING -> who + " drowned";
            case VOID -> who + " fell out of the world";
            case LAVA -> who + " tried to swim in lava";
            case FIRE -> who + " went up in flames";
            case FIRE_TICK -> who + " burned to death";
            case SUFFOCATION -> who + " suffocated in a wall";
            case STARVATION -> who + " starved to death";
            case MAGIC -> who + " was killed by magic";
            case WITHER -> who + " withered away";
            case LIGHTNING -> who + " was struck by lightning";
            case CONTACT -> who + " was pricked to death";
            case FREEZE -> who + " froze to death";
            case FALLING_BLOCK -> who + " was squashed by a falling block";
            case FLY_INTO_WALL -> who + " experienced kinetic energy";
            case HOT_FLOOR -> who + " discovered the floor was lava";
            case CRAMMING -> who + " was squished too much";
            case DRAGON_BREATH -> who + " was roasted in dragon's breath";
            case SONIC_BOOM -> who + " was obliterated by a sonically-charged shriek";
            case KILL -> who + " was killed";
            default -> who + " died";
        };
    }

    private static String shownName(Entity e) {
        return e instanceof Player p ? p.getDisplayName() : e.getName();
    }

    /** PlayerRespawnEvent at the world spawn; then the player is there, alive, at full health, without effects. */
    public static void respawn(StandInPlayer p) {
        if (!p.isDead() || !p.isOnline()) return;
        p.dead = false;
        p.health = p.getMaxHealth();
        p.clearEffects();
        p.setFallDistance(0);
        p.setLastDamageCause(null);
        p.killer = null;
        p.applyGameModeAbilities();
        // This is always the world spawn, unlike a server, which respawns a player who has a bed
        // or respawn anchor spawn point there.
        PlayerRespawnEvent event = new PlayerRespawnEvent(p, world(p).getSpawnLocation());
        call(event);
        p.moveTo(event.getRespawnLocation());
        Out.println("[respawn] " + p.getName() + " -> " + where(event.getRespawnLocation()));
    }

    // ---- the world ----

    /**
     * Spawns an entity: an ArmorStand, Creeper, lit TNT or projectile of its class, otherwise a
     * living entity of the type.
     */
    public static Entity summon(EntityType type, Location at, String customName, String... scoreboardTags) {
        UUID id = nextId();
        StandInEntity e = switch (type) {
            case PLAYER -> throw new IllegalArgumentException("Players join; they are not summoned");
            case ARMOR_STAND -> new StandInArmorStand(id, at);
            case CREEPER -> new StandInCreeper(id, at);
            case TNT -> new StandInTNTPrimed(id, at);
            default -> {
                StandInProjectile projectile = StandInProjectile.create(type, id, at);
                yield projectile != null ? projectile : new StandInLivingEntity(id, type, at);
            }
        };
        e.setCustomName(customName);
        for (String tag : scoreboardTags) e.addScoreboardTag(tag);
        ((StandInWorld) at.getWorld()).add(e);
        return e;
    }

    public static boolean teleport(Entity entity, Location to) {
        return entity.teleport(to);
    }

    // ---- helpers ----

    private static StandInServer server() {
        StandInServer server = StandInServer.get();
        if (server == null) throw new IllegalStateException("No stand-in server is running");
        return server;
    }

    private static void call(Event event) {
        Bukkit.getPluginManager().callEvent(event);
    }

    private static StandInWorld world(Entity e) {
        return (StandInWorld) e.getWorld();
    }

    private static StandInLivingEntity living(LivingEntity e) {
        if (e instanceof StandInLivingEntity l) return l;
        throw new IllegalArgumentException("Not a stand-in entity: " + e);
    }

    private static UUID nextId() {
        return new UUID(0, NEXT_ENTITY.incrementAndGet());
    }

    /** Text without § codes, for printing. */
    static String plain(String text) {
        return text == null ? "" : ChatColor.stripColor(text);
    }

    /** "world 1.5 64.0 2.5 (yaw 90.0, pitch 10.0)", rounded to hundredths. */
    static String where(Location l) {
        String world = l.getWorld() == null ? "?" : l.getWorld().getName();
        return world + " " + round(l.getX()) + " " + round(l.getY()) + " " + round(l.getZ()) + " (yaw "
                + round(l.getYaw()) + ", pitch " + round(l.getPitch()) + ")";
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }
}

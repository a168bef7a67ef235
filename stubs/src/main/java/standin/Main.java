package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.ClickType;

import standin.world.Game;
import standin.world.StandInPlayer;

/**
 * Stand-in server: the start. Runs the server in a folder (default "server"), ticking 20 times a
 * second, and reads the console from standard input: a plain line is a console command, and a few
 * verbs (see README) do what players and the world do.
 */
public final class Main {
    private static final String EOF = "\u0000eof";

    private Main() {}

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "server");
        File[] extra = Arrays.stream(args).skip(1).map(File::new).toArray(File[]::new);
        StandInServer server = StandInServer.start(folder, extra);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // Standard input closed: stop as below.
            }
            lines.add(EOF);
        }, "console");
        reader.setDaemon(true);
        reader.start();

        long waitUntil = 0;
        long nextTick = System.nanoTime();
        while (true) {
            long now = System.nanoTime();
            if (now >= nextTick) {
                server.tick(1);
                nextTick += 50_000_000L;
                continue;
            }
            if (server.scheduler().currentTick() < waitUntil) {
                TimeUnit.NANOSECONDS.sleep(nextTick - now);
                continue;
            }
            String line = lines.poll(nextTick - now, TimeUnit.NANOSECONDS);
            if (line == null) continue;
            if (line.equals(EOF) || line.trim().equals("stop")) break;
            line = line.stripLeading();
            if (line.isBlank() || line.startsWith("#")) continue;
            Out.println("> " + line);
            try {
                long ticks = run(server, line);
                if (ticks > 0) waitUntil = server.scheduler().currentTick() + ticks;
            } catch (RuntimeException e) {
                Out.println("[console] " + e.getMessage());
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Runs one console line; returns how many ticks to wait before the next one. */
    static long run(StandInServer server, String line) {
        String[] a = line.trim().split(" +");
        String verb = a[0].toLowerCase(Locale.ROOT);
        switch (verb) {
            case "wait" -> { return Long.parseLong(a[1]); }
            case "verbose" -> Out.verbose = a.length < 2 || a[1].equals("on");
            case "join" -> Game.join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
            case "quit" -> Game.quit(player(server, a[1]));
            case "perm" -> player(server, a[1]).grant(a[2]);
            case "as" -> Game.command(player(server, a[1]), rest(a, 2));
            // The rest of the line is kept as typed: a trailing space asks for the next word.
            case "tab" -> Out.println("[tab] " + server.tabComplete(server.console(), line.substring(4)));
            case "tabas" -> Out.println("[tab] " + server.tabComplete(player(server, a[1]),
                    line.substring(line.indexOf(' ', 6) + 1)));
            case "chat" -> Game.chat(player(server, a[1]), rest(a, 2));
            case "click" -> Game.click(player(server, a[1]), Integer.parseInt(a[2]),
                    a.length > 3 ? ClickType.valueOf(a[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
            case "close" -> player(server, a[1]).closeInventory();
            case "look" -> Game.look(player(server, a[1]));
            case "swap" -> Game.swapHands(player(server, a[1]));
            case "sneak" -> Game.sneak(player(server, a[1]), a.length < 3 || !a[2].equals("off"));
            case "left" -> Game.interact(player(server, a[1]), Action.LEFT_CLICK_AIR);
            case "right" -> Game.interact(player(server, a[1]), Action.RIGHT_CLICK_AIR);
            case "slot" -> Game.selectSlot(player(server, a[1]), Integer.parseInt(a[2]));
            case "give" -> player(server, a[1]).getInventory().setItem(player(server, a[1]).getInventory().getHeldItemSlot(),
                    Game.item(a[2], a.length > 3 ? rest(a, 3) : null));
            case "attack" -> Game.attack(living(server, a[2]), living(server, a[1]), amount(a, 3, 6));
            case "shoot" -> Game.shoot(living(server, a[2]), EntityType.valueOf(a[3].toUpperCase(Locale.ROOT)),
                    living(server, a[1]), amount(a, 4, 6));
            case "explode" -> Game.explode(entity(server, a[2]), living(server, a[1]), amount(a, 3, 20));
            case "fall" -> Game.fall(living(server, a[1]), (float) amount(a, 2, 30));
            case "damage" -> Game.damage(living(server, a[1]), amount(a, 3, 100),
                    DamageCause.valueOf(a[2].toUpperCase(Locale.ROOT)));
            case "respawn" -> Game.respawn(player(server, a[1]));
            case "summon" -> {
                Location at = server.world().getSpawnLocation();
                Entity e = Game.summon(EntityType.valueOf(a[1].toUpperCase(Locale.ROOT)), at,
                        a.length > 2 && !a[2].equals("-") ? a[2].replace('_', ' ') : null,
                        a.length > 3 ? Arrays.copyOfRange(a, 3, a.length) : new String[0]);
                Out.println("[summon] " + e.getType() + " " + e.getUniqueId());
            }
            case "tp" -> entity(server, a[1]).teleport(new Location(server.world(),
                    Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])));
            case "block" -> server.world().setBlock(Integer.parseInt(a[1]), Integer.parseInt(a[2]),
                    Integer.parseInt(a[3]), org.bukkit.Material.valueOf(a[4].toUpperCase(Locale.ROOT)));
            default -> server.dispatch(server.console(), line);
        }
        return 0;
    }

    private static String rest(String[] a, int from) {
        return String.join(" ", Arrays.copyOfRange(a, from, a.length));
    }

    private static double amount(String[] a, int i, double def) {
        return a.length > i ? Double.parseDouble(a[i]) : def;
    }

    private static StandInPlayer player(StandInServer server, String name) {
        StandInPlayer p = (StandInPlayer) server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("No player online named " + name);
        return p;
    }

    /** A player by name, else a summoned entity by its custom name (underscores for spaces). */
    private static Entity entity(StandInServer server, String name) {
        StandInPlayer p = (StandInPlayer) server.getPlayerExact(name);
        if (p != null) return p;
        String wanted = name.replace('_', ' ');
        for (Entity e : server.world().getEntities()) {
            if (wanted.equalsIgnoreCase(e.getCustomName()) || e.getUniqueId().toString().equals(name)) return e;
        }
        throw new IllegalArgumentException("No player or named entity " + name);
    }

    private static LivingEntity living(StandInServer server, String name) {
        if (entity(server, name) instanceof LivingEntity l) return l;
        throw new IllegalArgumentException(name + " is not a living entity");
    }
}

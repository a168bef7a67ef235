package standin.plugins.duckshot;

import java.util.Arrays;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.Metadatable;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;
import standin.world.Game;

/**
 * Stand-in plug-in: Duckshot. "/duckshot fire &lt;shooter&gt; &lt;victim&gt; &lt;weapon id&gt;
 * &lt;weapon type&gt; &lt;damage&gt; &lt;name&gt;[|&lt;lore line&gt;...]" fires a weapon (shooter and
 * victim: a player, or a summoned entity by custom name with underscores for spaces). The hit is
 * recorded on the victim first (duckshot_last_hit_*, with the time); then an EXPLOSIVE weapon's
 * blast deals BLOCK_EXPLOSION damage, which has no entity behind it, and any other weapon's
 * bullet, a snowball carrying the weapon data (duckshot_*), hits the victim. The shooter keeps
 * the data of the weapon it last fired. The name takes '&amp;' colour codes, as an item name.
 */
public final class DuckshotPlugin extends JavaPlugin implements CommandExecutor {

    @Override
    public void onEnable() {
        getCommand("duckshot").setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 7 || !args[0].equalsIgnoreCase("fire")) return false;
        LivingEntity shooter = living(args[1]);
        LivingEntity victim = living(args[2]);
        if (shooter == null || victim == null) {
            sender.sendMessage("No player or named living entity " + (shooter == null ? args[1] : args[2]));
            return true;
        }
        String weaponId = args[3];
        String weaponType = args[4].toUpperCase(Locale.ROOT);
        double damage = Double.parseDouble(args[5]);
        String text = String.join(" ", Arrays.copyOfRange(args, 6, args.length));
        int bar = text.indexOf('|');
        String name = ChatColor.translateAlternateColorCodes('&', bar < 0 ? text : text.substring(0, bar));
        String lore = bar < 0 ? "" : text.substring(bar + 1);

        String[] values = {weaponId, weaponType, name, lore, shooter.getName(), shooter.getUniqueId().toString()};
        tag(victim, "duckshot_last_hit_", values);
        victim.setMetadata("duckshot_last_hit_time", new FixedMetadataValue(this, System.currentTimeMillis()));
        tag(shooter, "duckshot_", values);
        if (weaponType.equals("EXPLOSIVE")) {
            Game.damage(victim, damage, DamageCause.BLOCK_EXPLOSION);
        } else {
            Game.shoot(shooter, EntityType.SNOWBALL, victim, damage, bullet -> tag(bullet, "duckshot_", values));
        }
        return true;
    }

    private void tag(Metadatable holder, String prefix, String[] values) {
        String[] keys = {"weapon_id", "weapon_type", "weapon_name", "weapon_lore", "shooter_name", "shooter_uuid"};
        for (int i = 0; i < keys.length; i++) {
            holder.setMetadata(prefix + keys[i], new FixedMetadataValue(this, values[i]));
        }
    }

    private static LivingEntity living(String name) {
        Entity found = Bukkit.getPlayerExact(name);
        if (found == null) {
            String wanted = name.replace('_', ' ');
            for (Entity e : StandInServer.get().world().getEntities()) {
                if (wanted.equalsIgnoreCase(e.getCustomName())) found = e;
            }
        }
        return found instanceof LivingEntity l ? l : null;
    }
}

package standin.plugins.vehiclemc;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in plug-in: VehicleMC. Its vehicle service holds the vehicles placed with
 * "/vehiclemc place &lt;type&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; &lt;speed&gt; [driver|-] [display name]"
 * in the first world; "/vehiclemc state &lt;id&gt; &lt;ALIVE|DESTROYED&gt;" changes one's state.
 */
public final class VehicleMcPlugin extends JavaPlugin implements CommandExecutor {
    private final VehicleService vehicleService = new VehicleService();

    @Override
    public void onEnable() {
        getCommand("vehiclemc").setExecutor(this);
    }

    public VehicleService getVehicleService() {
        return vehicleService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length >= 6 && args[0].equalsIgnoreCase("place")) {
            String driverName = args.length > 6 && !args[6].equals("-") ? args[6] : null;
            Player driver = driverName == null ? null : Bukkit.getPlayerExact(driverName);
            if (driverName != null && driver == null) {
                sender.sendMessage("No player online named " + args[6]);
                return true;
            }
            String displayName = args.length > 7 ? String.join(" ", Arrays.copyOfRange(args, 7, args.length)) : "";
            Location at = new Location(Bukkit.getWorlds().get(0), Double.parseDouble(args[2]),
                    Double.parseDouble(args[3]), Double.parseDouble(args[4]));
            Vehicle v = vehicleService.place(new Vehicle.Type(args[1], displayName), at, Double.parseDouble(args[5]),
                    driver == null ? null : driver.getUniqueId());
            sender.sendMessage("Placed " + args[1] + " " + v.getId() + (driver == null ? "" : " driven by " + driver.getName()));
            return true;
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("state")) {
            Vehicle v = vehicleService.vehicle(UUID.fromString(args[1]));
            if (v == null) {
                sender.sendMessage("No vehicle " + args[1]);
                return true;
            }
            v.setState(Vehicle.State.valueOf(args[2].toUpperCase(Locale.ROOT)));
            sender.sendMessage("Vehicle " + args[1] + " is " + v.getState());
            return true;
        }
        return false;
    }
}

/*
 * Attributes damage dealt to a player to a nearby moving vehicle from a separately loaded vehicle
 * plugin, reached only through reflection and Bukkit's plugin manager. resolveRunOver finds the
 * enabled plugin, then its vehicle service and vehicle list. It picks the closest vehicle in the
 * victim's world that reports state ALIVE, lies within the radius and meets the speed threshold.
 * It then reads that vehicle's id and type and asks the service for an online driver. Every
 * reflective call and conversion goes through helpers that turn a missing method, an exception or
 * a wrong type into null or a default, so each failed step ends in a null result rather than an
 * exception.
 */
package co.priveza.deathmessages.integration;

import co.priveza.deathmessages.model.VehicleHit;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class VehicleMcBridge {

    private static final String VEHICLE_PLUGIN_NAME = "VehicleMC";

    private VehicleMcBridge() {
    }

    /**
     * Returns null when any step fails. Otherwise it returns a hit stamped with the current time,
     * the vehicle type id and a display name; the driver UUID is null and the name empty when no
     * online driver is found.
     */
    public static VehicleHit resolveRunOver(Player victim,
                                            double radiusBlocks,
                                            double minVehicleSpeedBlocksPerTick) {
        if (victim == null || !victim.isOnline()) {
            return null;
        }

        Plugin vehiclePlugin = Bukkit.getPluginManager().getPlugin(VEHICLE_PLUGIN_NAME);
        if (vehiclePlugin == null || !vehiclePlugin.isEnabled()) {
            return null;
        }

        Object vehicleService = invokeNoArg(vehiclePlugin, "getVehicleService");
        if (vehicleService == null) {
            return null;
        }

        Collection<?> vehicles = asCollection(invokeNoArg(vehicleService, "getVehicles"));
        if (vehicles.isEmpty()) {
            return null;
        }

        Location victimLoc = victim.getLocation();
        if (victimLoc == null || victimLoc.getWorld() == null) {
            return null;
        }

        // The radius is floored at 0.5 blocks, and squared distances are compared so no square
        // root is needed: radiusBlocks 3 gives maxDistSq 9, and 0 or a negative value gives 0.25.
        double radius = Math.max(0.5D, radiusBlocks);
        double maxDistSq = radius * radius;
        // This threshold is compared with the vehicle's getSpeed value; negatives are treated
        // as zero, which lets stationary vehicles count.
        double minSpeed = Math.max(0.0D, minVehicleSpeedBlocksPerTick);

        Object bestVehicle = null;
        // Starting at MAX_VALUE lets the first qualifying vehicle win.
        double bestDistSq = Double.MAX_VALUE;

        for (Object vehicle : vehicles) {
            if (vehicle == null) {
                continue;
            }

            // The state is compared as text, ignoring case, so an enum constant or a string
            // "alive" both match; a missing getState gives "" and the vehicle is skipped.
            String state = asString(invokeNoArg(vehicle, "getState"), "");
            if (!state.equalsIgnoreCase("ALIVE")) {
                continue;
            }

            Location loc = asLocation(invokeNoArg(vehicle, "getLocation"));
            // Bukkit's distanceSquared throws for locations in different worlds, so other-world
            // vehicles are filtered out here first.
            if (loc == null || loc.getWorld() == null || !loc.getWorld().equals(victimLoc.getWorld())) {
                continue;
            }

            // A missing or non-numeric speed counts as 0, so such a vehicle passes only when the
            // minimum speed is 0.
            double speed = asDouble(invokeNoArg(vehicle, "getSpeed"), 0.0D);
            if (speed < minSpeed) {
                continue;
            }

            double distSq;
            try {
                distSq = loc.distanceSquared(victimLoc);
            } catch (Throwable ignored) {
                continue;
            }

            if (distSq > maxDistSq) {
                continue;
            }

            // The strict comparison keeps the earlier vehicle in iteration order when two are
            // equally close.
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                bestVehicle = vehicle;
            }
        }

        if (bestVehicle == null) {
            return null;
        }

        // A missing or unparsable id leaves vehicleId null, and resolveDriver then returns no
        // driver.
        UUID vehicleId = asUuid(invokeNoArg(bestVehicle, "getId"));
        Object vehicleType = invokeNoArg(bestVehicle, "getType");
        // If getType yields null, the calls on it also yield null, so the type id becomes "".
        String vehicleTypeId = asString(invokeNoArg(vehicleType, "getId"), "");
        String vehicleName = cleanText(asString(invokeNoArg(vehicleType, "getDisplayName"), ""));
        if (vehicleName.isEmpty()) {
            // Fallback naming, e.g. type id "sports_car" becomes "Sports Car", and an empty id
            // becomes "Vehicle".
            vehicleName = prettyKey(vehicleTypeId.isEmpty() ? "vehicle" : vehicleTypeId);
        }

        Player driver = resolveDriver(vehicleService, vehicleId);
        UUID driverUuid = driver == null ? null : driver.getUniqueId();
        String driverName = driver == null ? "" : driver.getName();

        return new VehicleHit(
            System.currentTimeMillis(),
            driverUuid,
            driverName,
            vehicleTypeId,
            vehicleName
        );
    }

    /**
     * Expects runtimeById(UUID) and the runtime's getDriver to each return an Optional; any other
     * return shape unwraps to null. Only a player who is online is returned.
     */
    private static Player resolveDriver(Object vehicleService, UUID vehicleId) {
        if (vehicleService == null || vehicleId == null) {
            return null;
        }

        Object optRuntime = invokeOneArg(vehicleService, "runtimeById", UUID.class, vehicleId);
        Object runtime = unwrapOptional(optRuntime);
        if (runtime == null) {
            return null;
        }

        Object driverOpt = invokeNoArg(runtime, "getDriver");
        Object driverObj = unwrapOptional(driverOpt);
        if (driverObj instanceof Player p && p.isOnline()) {
            return p;
        }
        return null;
    }

    /**
     * getMethod finds only public methods, inherited ones included. Any Throwable, such as a
     * missing method, an access failure or an exception thrown inside the target, yields null.
     */
    private static Object invokeNoArg(Object target, String methodName) {
        if (target == null || methodName == null || methodName.isBlank()) {
            return null;
        }
        try {
            Method m = target.getClass().getMethod(methodName);
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The parameter type must match argType exactly for getMethod to find the overload.
     */
    private static Object invokeOneArg(Object target, String methodName, Class<?> argType, Object arg) {
        if (target == null || methodName == null || methodName.isBlank()) {
            return null;
        }
        try {
            Method m = target.getClass().getMethod(methodName, argType);
            return m.invoke(target, arg);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns null for any value that is not an Optional, including a bare object.
     */
    private static Object unwrapOptional(Object value) {
        if (value instanceof Optional<?> optional) {
            return optional.orElse(null);
        }
        return null;
    }

    /**
     * A non-collection becomes an empty list, so the caller's isEmpty check also covers a missing
     * or failed getVehicles.
     */
    private static Collection<?> asCollection(Object value) {
        if (value instanceof Collection<?> col) {
            return col;
        }
        return List.of();
    }

    /**
     * Non-null values go through String.valueOf, so an enum constant gives its toString.
     */
    private static String asString(Object value, String def) {
        if (value == null) {
            return def;
        }
        return String.valueOf(value);
    }

    private static double asDouble(Object value, double def) {
        if (value instanceof Number n) {
            return n.doubleValue();
        }
        if (value instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (Exception ignored) {
                return def;
            }
        }
        return def;
    }

    private static UUID asUuid(Object value) {
        if (value instanceof UUID u) {
            return u;
        }
        if (value instanceof String s) {
            try {
                return UUID.fromString(s.trim());
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    private static Location asLocation(Object value) {
        if (value instanceof Location l) {
            return l;
        }
        return null;
    }

    /**
     * Translates & color codes, strips all color codes, removes angle-bracket tags and flattens
     * line breaks. For example, "&aSports <b>Car</b>" becomes "Sports Car".
     */
    private static String cleanText(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        String s = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', raw));
        if (s == null) {
            s = "";
        }
        s = s.replaceAll("<[^>]+>", "");
        s = s.replace('\n', ' ').replace('\r', ' ').trim();
        // Each pass shortens runs of spaces, and the loop repeats until no double space is left.
        while (s.contains("  ")) {
            s = s.replace("  ", " ");
        }
        return s;
    }

    private static String prettyKey(String key) {
        if (key == null || key.isBlank()) {
            return "Vehicle";
        }
        // Hyphens are treated as underscores. Each part gets an upper-case first letter and a
        // lower-case rest, so "monster-TRUCK" becomes "Monster Truck".
        String[] parts = key.replace('-', '_').split("_");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.isBlank()) {
                continue;
            }
            out.append(Character.toUpperCase(p.charAt(0)));
            if (p.length() > 1) {
                out.append(p.substring(1).toLowerCase(Locale.ROOT));
            }
            if (i < parts.length - 1) {
                out.append(' ');
            }
        }
        // The trim drops a trailing space left when the last part is blank. A key made only of
        // separators, such as "__", yields no parts, so the raw key is returned.
        String v = out.toString().trim();
        return v.isEmpty() ? key : v;
    }
}

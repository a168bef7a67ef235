package standin.plugins.vehiclemc;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Stand-in plug-in VehicleMC: a placed vehicle, its type and its runtime (who drives it). It does
 * not move: its speed is the one it was placed with. Public, as callers reach it by reflection.
 */
public final class Vehicle {
    public enum State { ALIVE, DESTROYED }

    private final UUID id;
    private final Type type;
    private final Location location;
    private final double speed;
    private State state = State.ALIVE;

    Vehicle(UUID id, Type type, Location location, double speed) {
        this.id = id;
        this.type = type;
        this.location = location.clone();
        this.speed = speed;
    }

    public UUID getId() { return id; }
    public Type getType() { return type; }
    public State getState() { return state; }
    public Location getLocation() { return location.clone(); }
    /** Blocks per tick. */
    public double getSpeed() { return speed; }

    void setState(State state) { this.state = state; }

    /** A kind of vehicle: its id and the name players see ("" when it has none). */
    public static final class Type {
        private final String id;
        private final String displayName;

        Type(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public String getId() { return id; }
        public String getDisplayName() { return displayName; }
    }

    /** A vehicle's live seats: the driver while that player is online. */
    public static final class Runtime {
        private final UUID driver;

        Runtime(UUID driver) {
            this.driver = driver;
        }

        public Optional<Player> getDriver() {
            return Optional.ofNullable(driver == null ? null : Bukkit.getPlayer(driver));
        }
    }
}

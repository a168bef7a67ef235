package standin.plugins.vehiclemc;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;

/** Stand-in plug-in VehicleMC: the placed vehicles and their runtimes, by vehicle id. */
public final class VehicleService {
    private final Map<UUID, Vehicle> vehicles = new LinkedHashMap<>();
    private final Map<UUID, Vehicle.Runtime> runtimes = new LinkedHashMap<>();

    public Collection<Vehicle> getVehicles() {
        return List.copyOf(vehicles.values());
    }

    public Optional<Vehicle.Runtime> runtimeById(UUID vehicleId) {
        return Optional.ofNullable(runtimes.get(vehicleId));
    }

    /** Vehicle ids are 00000000-0000-0001-0000-000000000001 and up, so runs print alike. */
    Vehicle place(Vehicle.Type type, Location at, double speed, UUID driver) {
        UUID id = new UUID(1, vehicles.size() + 1);
        Vehicle v = new Vehicle(id, type, at, speed);
        vehicles.put(id, v);
        runtimes.put(id, new Vehicle.Runtime(driver));
        return v;
    }

    Vehicle vehicle(UUID id) {
        return vehicles.get(id);
    }
}

/*
 * Immutable record of a vehicle striking a victim: the time, the driver's UUID and name, and the
 * vehicle's type id and name. Null strings are stored as empty strings, while the driver UUID is
 * kept exactly as passed and may be null.
 */
package co.priveza.deathmessages.model;

public final class VehicleHit {
  private final long timeMillis;
  private final java.util.UUID driverUuid;
  private final String driverName;
  private final String vehicleTypeId;
  private final String vehicleName;

  public VehicleHit(long timeMillis, java.util.UUID driverUuid, String driverName, String vehicleTypeId, String vehicleName) {
    this.timeMillis = timeMillis;
    this.driverUuid = driverUuid;
    this.driverName = driverName == null ? "" : driverName;
    this.vehicleTypeId = vehicleTypeId == null ? "" : vehicleTypeId;
    this.vehicleName = vehicleName == null ? "" : vehicleName;
  }

  public long getTimeMillis() {
    return timeMillis;
  }

  public java.util.UUID getDriverUuid() {
    return driverUuid;
  }

  public String getDriverName() {
    return driverName;
  }

  public String getVehicleTypeId() {
    return vehicleTypeId;
  }

  public String getVehicleName() {
    return vehicleName;
  }
}

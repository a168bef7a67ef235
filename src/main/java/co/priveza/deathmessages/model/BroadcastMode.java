/*
 * Broadcast scopes; fromString trims and uppercases text, returning the given default on null or
 * no match.
 */
package co.priveza.deathmessages.model;

public enum BroadcastMode {
  GLOBAL,
  WORLD,
  RADIUS;

  public static BroadcastMode fromString(String value, BroadcastMode def) {
    if (value == null) return def;
    try {
      return BroadcastMode.valueOf(value.trim().toUpperCase());
    } catch (IllegalArgumentException ex) {
      return def;
    }
  }
}

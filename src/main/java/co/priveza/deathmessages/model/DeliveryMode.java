/*
 * Delivery options CHAT, EVENT and BOTH; fromString trims and uppercases input, returning the
 * default on null or no match.
 */
package co.priveza.deathmessages.model;

public enum DeliveryMode {
  CHAT,
  EVENT,
  BOTH;

  public static DeliveryMode fromString(String value, DeliveryMode def) {
    if (value == null) return def;
    try {
      return DeliveryMode.valueOf(value.trim().toUpperCase());
    } catch (IllegalArgumentException ex) {
      return def;
    }
  }
}

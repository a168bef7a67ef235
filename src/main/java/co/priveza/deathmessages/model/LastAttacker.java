/*
 * Immutable snapshot of who last hurt a player: the hit time, either the attacking player's UUID
 * and name or a mob key and custom name, player and NPC flags, and the weapon name. Every string
 * is turned from null into empty in the constructor, so emptiness rather than null marks a missing
 * value and the boolean helpers only need to test for empty.
 */
package co.priveza.deathmessages.model;

public final class LastAttacker {
  private final long timeMillis;
  private final java.util.UUID attackerUuid;
  private final String attackerName;
  private final boolean attackerIsPlayer;
  private final boolean attackerIsNpc;
  private final String mobKey;
  private final String mobCustomName;
  private final String weaponName;

  public LastAttacker(
      long timeMillis,
      java.util.UUID attackerUuid,
      String attackerName,
      boolean attackerIsPlayer,
      boolean attackerIsNpc,
      String mobKey,
      String mobCustomName,
  String weaponName
  ) {
    this.timeMillis = timeMillis;
  // Kept as passed and may be null; the tracker stores null here whenever the attacker is a mob.
  this.attackerUuid = attackerUuid;
    this.attackerName = attackerName == null ? "" : attackerName;
    this.attackerIsPlayer = attackerIsPlayer;
    this.attackerIsNpc = attackerIsNpc;
    this.mobKey = mobKey == null ? "" : mobKey;
    this.mobCustomName = mobCustomName == null ? "" : mobCustomName;
  this.weaponName = weaponName == null ? "" : weaponName;
  }

  public long getTimeMillis() {
    return timeMillis;
  }

  public java.util.UUID getAttackerUuid() {
    return attackerUuid;
  }

  public String getAttackerName() {
    return attackerName;
  }

  public boolean isAttackerIsPlayer() {
    return attackerIsPlayer;
  }

  public boolean isAttackerIsNpc() {
    return attackerIsNpc;
  }

  public String getMobKey() {
    return mobKey;
  }

  public String getMobCustomName() {
    return mobCustomName;
  }

  /**
   * A mob is recognized purely by a non-empty mobKey; records for player attackers carry an empty
   * key and so report false.
   */
  public boolean isMob() {
    return !mobKey.isEmpty();
  }

  public String getWeaponName() {
    return weaponName;
  }

  /**
   * True only when a weapon name was recorded, which for tracker-built records means a melee or
   * sweep hit by a player.
   */
  public boolean hasWeapon() {
    return weaponName != null && !weaponName.isEmpty();
  }
}

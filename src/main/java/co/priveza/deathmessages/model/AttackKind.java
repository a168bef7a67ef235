/*
 * Categories of how a hit was delivered, from melee to unknown.
 */
package co.priveza.deathmessages.model;

public enum AttackKind {
  MELEE,
  PROJECTILE_ARROW,
  PROJECTILE_TRIDENT,
  PROJECTILE_FIREBALL,
  PROJECTILE_SNOWBALL,
  PROJECTILE_OTHER,
  EXPLOSION,
  MAGIC,
  THORNS,
  UNKNOWN
}

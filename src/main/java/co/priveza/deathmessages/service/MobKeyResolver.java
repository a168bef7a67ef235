/*
 * Turns Bukkit entity types into CamelCase key strings. toBaseKey gives one key per entity,
 * pinning eleven types to fixed spellings and camel-casing every other type; candidates gives an
 * ordered list of keys to try, putting alternate spellings ahead of the plain camel-cased name for
 * two types. Both end in the shared toCamelCase conversion.
 */
package co.priveza.deathmessages.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public final class MobKeyResolver {
  private MobKeyResolver() {
  }

  public static String toBaseKey(Entity entity) {
    // A null entity yields the literal "Unknown" rather than null.
    if (entity == null) {
      return "Unknown";
    }

    EntityType type = entity.getType();

    // Plain camel-casing would give "ZombifiedPiglin" here, so this type needs its fixed spelling.
    if (type == EntityType.ZOMBIFIED_PIGLIN) {
      return "ZombiePigMan";
    }

    if (type == EntityType.SNOW_GOLEM) {
      return "SnowGolem";
    }

    if (type == EntityType.MOOSHROOM) {
      return "Mooshroom";
    }

    if (type == EntityType.CAVE_SPIDER) {
      return "CaveSpider";
    }

    if (type == EntityType.ENDER_DRAGON) {
      return "EnderDragon";
    }

    if (type == EntityType.ELDER_GUARDIAN) {
      return "ElderGuardian";
    }

    if (type == EntityType.IRON_GOLEM) {
      return "IronGolem";
    }

    if (type == EntityType.WITHER_SKELETON) {
      return "WitherSkeleton";
    }

    if (type == EntityType.ZOMBIE_VILLAGER) {
      return "ZombieVillager";
    }

    if (type == EntityType.ZOMBIE_HORSE) {
      return "ZombieHorse";
    }

    if (type == EntityType.SKELETON_HORSE) {
      return "SkeletonHorse";
    }

    return toCamelCase(type.name());
  }

  /**
   * A null type returns an empty list, so callers can loop without a null check.
   */
  public static List<String> candidates(EntityType type) {
    List<String> out = new ArrayList<>();
    if (type == null) {
      return out;
    }

    // For a zombified piglin the list becomes ZombiePigMan, PigZombie, ZombifiedPiglin, in that
    // order of preference.
    if (type == EntityType.ZOMBIFIED_PIGLIN) {
      out.add("ZombiePigMan");
      out.add("PigZombie");
    } else if (type == EntityType.SNOW_GOLEM) {
      out.add("SnowGolem");
      out.add("Snowman");
    }

    out.add(toCamelCase(type.name()));
    return out;
  }

  private static String toCamelCase(String enumName) {
    if (enumName == null) {
      return "Unknown";
    }

    // The English locale keeps lowercasing independent of the server's default locale; e.g.
    // CAVE_SPIDER becomes "cave" and "spider", rebuilt as CaveSpider.
    String[] parts = enumName.toLowerCase(Locale.ENGLISH).split("_");
    StringBuilder sb = new StringBuilder();

    for (String p : parts) {
      // Empty pieces left by leading, trailing or doubled underscores are skipped rather than
      // adding stray characters.
      if (p.isEmpty()) {
        continue;
      }
      sb.append(Character.toUpperCase(p.charAt(0)));
      if (p.length() > 1) {
        sb.append(p.substring(1));
      }
    }

    String result = sb.toString();
    // When no piece survives, as for an empty name, the result comes from Text.prettyEnumName
    // instead.
    return result.isEmpty() ? co.priveza.deathmessages.util.Text.prettyEnumName(enumName) : result;
  }
}

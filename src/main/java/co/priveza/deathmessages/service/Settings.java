/*
 * Reads the plugin configuration into one immutable snapshot held in public final fields; the
 * private constructor means instances come only from the two load methods. load(JavaPlugin)
 * rereads the file from disk and hands the fresh configuration to load(FileConfiguration), which
 * reads each key with a default, clamps numbers into allowed ranges and resolves enum and material
 * names with fallbacks. A missing configuration yields a snapshot built entirely from defaults.
 * Changing any value means loading a new snapshot, since no field can be reassigned.
 */
package co.priveza.deathmessages.service;

import co.priveza.deathmessages.model.BroadcastMode;
import co.priveza.deathmessages.model.DeliveryMode;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class Settings {
  public final boolean enabled;
  public final DeliveryMode deliveryMode;
  /**
   * Never negative after loading; default 1.
   */
  public final int sendDelayTicks;

  public final BroadcastMode broadcastMode;
  /**
   * At least 0 after loading; default 120.
   */
  public final int radiusBlocks;

  public final boolean suppressEventDeathMessage;

  /**
   * Stored in milliseconds although configured in seconds; load converts, so 10 seconds becomes
   * 10000.
   */
  public final long lastAttackerWindowMillis;

  public final boolean useDisplayNames;
  public final boolean useNamedMobMessages;
  public final boolean showCustomDeathMsgOnAllWeapons;

  public final boolean debug;

  public final boolean longRangeAttacksCountAsProjectiles;
  /**
   * Never negative; default 5.0 blocks.
   */
  public final double longRangeProjectileThresholdBlocks;

  public final boolean duckshotIntegrationEnabled;
  public final boolean duckshotCustomMessagesEnabled;

  public final boolean vehicleMcIntegrationEnabled;
  /**
   * At least 0.5 after loading; default 4.0.
   */
  public final double vehicleMcAttributionRadiusBlocks;
  /**
   * At least 0.0; default 0.12.
   */
  public final double vehicleMcAttributionMinSpeedBlocksPerTick;

  public final boolean mythicHudFeedEnabled;
  /**
   * Always between 1 and 5 inclusive after loading.
   */
  public final int mythicHudFeedMaxEntries;
  /**
   * At least 1; default 8.
   */
  public final int mythicHudFeedTimeoutSeconds;
  public final boolean mythicHudFeedMirrorBroadcastScope;

  public final boolean parachuteEnabled;
  /**
   * Never null: missing or unmatched names resolve to STRING.
   */
  public final org.bukkit.Material parachuteMaterial;
  public final boolean parachuteRequireInInventory;
  public final boolean parachuteRequireNotInOffhand;
  /**
   * Taken as configured, with no clamp; default 5.0.
   */
  public final double parachuteMinFallDistance;

  /**
   * Private so every instance passes through load's defaults and clamps; each argument is stored
   * unchanged into the field of the same name.
   */
  private Settings(
      boolean enabled,
      DeliveryMode deliveryMode,
      int sendDelayTicks,
      BroadcastMode broadcastMode,
      int radiusBlocks,
      boolean suppressEventDeathMessage,
      long lastAttackerWindowMillis,
      boolean useDisplayNames,
      boolean useNamedMobMessages,
      boolean showCustomDeathMsgOnAllWeapons,
      boolean debug,
      boolean longRangeAttacksCountAsProjectiles,
      double longRangeProjectileThresholdBlocks,
      boolean duckshotIntegrationEnabled,
      boolean duckshotCustomMessagesEnabled,
      boolean vehicleMcIntegrationEnabled,
      double vehicleMcAttributionRadiusBlocks,
      double vehicleMcAttributionMinSpeedBlocksPerTick,
      boolean mythicHudFeedEnabled,
      int mythicHudFeedMaxEntries,
      int mythicHudFeedTimeoutSeconds,
      boolean mythicHudFeedMirrorBroadcastScope,
      boolean parachuteEnabled,
      org.bukkit.Material parachuteMaterial,
      boolean parachuteRequireInInventory,
      boolean parachuteRequireNotInOffhand,
      double parachuteMinFallDistance
  ) {
    this.enabled = enabled;
    this.deliveryMode = deliveryMode;
    this.sendDelayTicks = sendDelayTicks;
    this.broadcastMode = broadcastMode;
    this.radiusBlocks = radiusBlocks;
    this.suppressEventDeathMessage = suppressEventDeathMessage;
    this.lastAttackerWindowMillis = lastAttackerWindowMillis;
    this.useDisplayNames = useDisplayNames;
    this.useNamedMobMessages = useNamedMobMessages;
    this.showCustomDeathMsgOnAllWeapons = showCustomDeathMsgOnAllWeapons;
    this.debug = debug;
    this.longRangeAttacksCountAsProjectiles = longRangeAttacksCountAsProjectiles;
    this.longRangeProjectileThresholdBlocks = longRangeProjectileThresholdBlocks;
    this.duckshotIntegrationEnabled = duckshotIntegrationEnabled;
    this.duckshotCustomMessagesEnabled = duckshotCustomMessagesEnabled;
    this.vehicleMcIntegrationEnabled = vehicleMcIntegrationEnabled;
    this.vehicleMcAttributionRadiusBlocks = vehicleMcAttributionRadiusBlocks;
    this.vehicleMcAttributionMinSpeedBlocksPerTick = vehicleMcAttributionMinSpeedBlocksPerTick;
    this.mythicHudFeedEnabled = mythicHudFeedEnabled;
    this.mythicHudFeedMaxEntries = mythicHudFeedMaxEntries;
    this.mythicHudFeedTimeoutSeconds = mythicHudFeedTimeoutSeconds;
    this.mythicHudFeedMirrorBroadcastScope = mythicHudFeedMirrorBroadcastScope;
    this.parachuteEnabled = parachuteEnabled;
    this.parachuteMaterial = parachuteMaterial;
    this.parachuteRequireInInventory = parachuteRequireInInventory;
    this.parachuteRequireNotInOffhand = parachuteRequireNotInOffhand;
    this.parachuteMinFallDistance = parachuteMinFallDistance;
  }

  public static Settings load(JavaPlugin plugin) {
    // reloadConfig rereads the file from disk first; calling the FileConfiguration overload alone
    // would reuse whatever configuration is already in memory.
    plugin.reloadConfig();
    return load(plugin.getConfig());
  }

  public static Settings load(FileConfiguration cfg) {
    // A null configuration becomes an empty one, so every read below falls back to its default.
    if (cfg == null) {
      cfg = new YamlConfiguration();
    }

    boolean enabled = cfg.getBoolean("settings.enabled", true);

    // Missing or unrecognized text falls back to CHAT through fromString, so a typo never aborts
    // loading; broadcast mode below does the same with GLOBAL.
    DeliveryMode deliveryMode = DeliveryMode.fromString(cfg.getString("settings.delivery-mode", "CHAT"), DeliveryMode.CHAT);
    int sendDelayTicks = Math.max(0, cfg.getInt("settings.send-delay-ticks", 1));

    BroadcastMode broadcastMode = BroadcastMode.fromString(cfg.getString("settings.broadcast-mode", "GLOBAL"), BroadcastMode.GLOBAL);
    int radiusBlocks = Math.max(0, cfg.getInt("settings.radius-blocks", 120));

    boolean suppress = cfg.getBoolean("settings.suppress-event-death-message", true);

    // Negative seconds are raised to 0 before conversion, giving a zero-length window.
    int windowSeconds = Math.max(0, cfg.getInt("settings.last-attacker-window-seconds", 10));
    // The 1000L literal makes the product a long, so even Integer.MAX_VALUE seconds converts
    // without int overflow.
    long windowMillis = windowSeconds * 1000L;

    boolean useDisplayNames = cfg.getBoolean("settings.use-display-names", true);
    boolean useNamedMobMessages = cfg.getBoolean("settings.use-named-mob-messages", true);

    // When settings.show-custom-death-msg-on-all-weapons is absent, the top-level
    // show-custom-death-msg-on-all-weapons key supplies the value, and false applies when that is
    // absent too.
    boolean showCustomOnAllWeapons = cfg.getBoolean(
        "settings.show-custom-death-msg-on-all-weapons",
        cfg.getBoolean("show-custom-death-msg-on-all-weapons", false)
    );

    // Same fallback chain for debug: settings.debug, then top-level debug, then false.
    boolean debug = cfg.getBoolean("settings.debug", cfg.getBoolean("debug", false));

    boolean longRangeAsProjectile = cfg.getBoolean("settings.long-range-attacks-count-as-projectiles", true);
    double longRangeThreshold = Math.max(0.0, cfg.getDouble("settings.long-range-projectile-threshold-blocks", 5.0));

    boolean duckshotIntegrationEnabled = cfg.getBoolean("settings.duckshot-integration-enabled", false);
    boolean duckshotCustomMessagesEnabled = cfg.getBoolean("settings.duckshot-custom-messages-enabled", false);
    boolean vehicleMcIntegrationEnabled = cfg.getBoolean("settings.vehiclemc-integration-enabled", false);
    // A radius below 0.5 is raised to 0.5, e.g. 0.1 becomes 0.5; negative speeds on the next line
    // become 0.0.
    double vehicleMcAttributionRadiusBlocks = Math.max(0.5, cfg.getDouble("settings.vehiclemc-attribution-radius-blocks", 4.0));
    double vehicleMcAttributionMinSpeedBlocksPerTick = Math.max(0.0, cfg.getDouble("settings.vehiclemc-attribution-min-speed-blocks-per-tick", 0.12));

    boolean mythicHudFeedEnabled = cfg.getBoolean("settings.mythichud-feed.enabled", true);
    // Clamped into 1..5: a configured 9 becomes 5, and 0 or any negative value becomes 1.
    int mythicHudFeedMaxEntries = Math.max(1, Math.min(5, cfg.getInt("settings.mythichud-feed.max-entries", 5)));
    // A timeout under one second is raised to 1.
    int mythicHudFeedTimeoutSeconds = Math.max(1, cfg.getInt("settings.mythichud-feed.timeout-seconds", 8));
    boolean mythicHudFeedMirrorBroadcastScope = cfg.getBoolean("settings.mythichud-feed.mirror-broadcast-scope", true);

    // Parachute keys live in the top-level parachute section, not under settings.
    boolean parachuteEnabled = cfg.getBoolean("parachute.enabled", true);
    String matName = cfg.getString("parachute.item", "STRING");
    // The name is trimmed before matching, and a null value is swapped for "STRING" first so trim
    // cannot throw.
    org.bukkit.Material parachuteMat = org.bukkit.Material.matchMaterial(matName == null ? "STRING" : matName.trim());
    // Any name that matches no Material falls back to STRING, keeping parachuteMaterial non-null.
    if (parachuteMat == null) parachuteMat = org.bukkit.Material.STRING;
    boolean requireInv = cfg.getBoolean("parachute.require-in-inventory", true);
    boolean requireNotOffhand = cfg.getBoolean("parachute.require-not-in-offhand", true);
    // Unlike the other numeric settings, this distance is read without clamping.
    double minFallDist = cfg.getDouble("parachute.min-fall-distance", 5.0);

    return new Settings(
        enabled,
        deliveryMode,
        sendDelayTicks,
        broadcastMode,
        radiusBlocks,
        suppress,
        windowMillis,
        useDisplayNames,
        useNamedMobMessages,
        showCustomOnAllWeapons,
        debug,
        longRangeAsProjectile,
        longRangeThreshold,
        duckshotIntegrationEnabled,
        duckshotCustomMessagesEnabled,
        vehicleMcIntegrationEnabled,
        vehicleMcAttributionRadiusBlocks,
        vehicleMcAttributionMinSpeedBlocksPerTick,
        mythicHudFeedEnabled,
        mythicHudFeedMaxEntries,
        mythicHudFeedTimeoutSeconds,
        mythicHudFeedMirrorBroadcastScope,
        parachuteEnabled,
        parachuteMat,
        requireInv,
        requireNotOffhand,
        minFallDist
    );
  }
}

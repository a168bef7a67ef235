/*
 * Turns a player death event into one finished chat line, a template key that names the branch
 * taken, and optional hover text for the weapon. build reads the victim's last damage cause and
 * splits into two branches: hits by an entity, which resolve the real killer, the projectile kind
 * and the held weapon, and other causes, which use the recent attacker window from
 * LastAttackerTracker. Both branches can layer DuckshotBridge hit data over the normal result when
 * the settings enable it. Templates come from random picks in MessageRepository lists, with
 * fallbacks at each level, and then go through placeholder substitution and Text.color.
 */
package co.priveza.deathmessages.service;

import co.priveza.deathmessages.integration.DuckshotBridge;
import co.priveza.deathmessages.model.DeathMessageResult;
import co.priveza.deathmessages.model.LastAttacker;
import co.priveza.deathmessages.model.VehicleHit;
import co.priveza.deathmessages.util.Text;
import co.priveza.deathplus.util.Chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.DragonFireball;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Trident;
import org.bukkit.entity.WitherSkull;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Holds no per-death state in fields; each call to build creates its own Context, so one instance
 * can serve every death.
 */
public final class DeathMessageBuilder {

    private final MessageRepository repo;
    private final Settings settings;
    private final LastAttackerTracker attackerTracker;

    public DeathMessageBuilder(MessageRepository repo, Settings settings, LastAttackerTracker attackerTracker) {
        this.repo = repo;
        this.settings = settings;
        this.attackerTracker = attackerTracker;
    }

    /**
     * The template begins as a random line from death-messages.unknown with key "unknown", so any
     * branch that sets nothing still renders something. Context collects the names, weapon,
     * vehicle and location values that applyPlaceholders later substitutes. The returned
     * DeathMessageResult carries the message, the chosen key, the hover target and text, the
     * killer name, the weapon id, the weapon name and the cause name, which is "" when there was
     * no damage cause.
     */
    public DeathMessageResult build(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Location loc = victim.getLocation();

        // This can be null, for example when no damage was recorded. In that case neither branch
        // below runs and the unknown template is kept.
        EntityDamageEvent lastDamage = victim.getLastDamageCause();
        String chosenKey = "unknown";
        String template = pick(repo.getList("death-messages.unknown"));

        Context ctx = new Context();
        ctx.victim = victim;
        ctx.worldName = victim.getWorld().getName();
        ctx.biomeName = safeBiomeName(loc);
        ctx.x = loc.getBlockX();
        ctx.y = loc.getBlockY();
        ctx.z = loc.getBlockZ();

        if (lastDamage instanceof EntityDamageByEntityEvent byEntity) {
            Entity damager = byEntity.getDamager();
            ctx.cause = byEntity.getCause();

            // Primed TNT is credited to the entity that lit it. With a source the TNT path uses
            // pickNaturalKillAware, which tries natural.TNTKillWeapon, then natural.TNTKill, then
            // natural.TNT. The key always reads natural.TNTKill whichever of those three gave the
            // template.
            if (damager instanceof TNTPrimed tnt) {
                Entity src = tnt.getSource();
                if (src != null) {
                    ctx.killerEntity = src;
                    ctx.killerName = resolveKillerName(src);
                    ctx.weaponName = resolveWeaponNameFromEntity(src);
                    chosenKey = "natural.TNTKill";
                    template = pickNaturalKillAware("TNT", ctx, victim);
                } else {
                    chosenKey = "natural.TNT";
                    template = pickNatural("TNT");
                }
            } else {
                // resolveDamager turns a projectile or DamageSource into the credited killer and
                // sets the projectile kind, the weapon name and the custom-weapon flags used
                // below.
                ResolvedDamager resolved = resolveDamager(byEntity);
                ctx.killerEntity = resolved.killer;
                ctx.weaponName = resolved.weaponName;
                // The distance is rounded to whole blocks and is 0 when the two are in different
                // worlds or the killer is unknown. A zero distance renders %distance% as an empty
                // string.
                ctx.distance = computeDistance(victim, resolved.killer);

                // Optional: count long-range melee hits as "projectile"
                if (resolved.projectileType == ProjectileType.NONE && settings.longRangeAttacksCountAsProjectiles) {
                    // With longRangeProjectileThresholdBlocks at 8, a melee hit from 10 blocks
                    // becomes OTHER, so a player killer gets the pvp.PlayerProjectileCustom key
                    // and not PlayerMelee. Sweep attacks count the same as direct attacks.
                    if ((ctx.cause == EntityDamageEvent.DamageCause.ENTITY_ATTACK
                            || ctx.cause == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK)
                            && ctx.distance >= settings.longRangeProjectileThresholdBlocks) {
                        resolved.projectileType = ProjectileType.OTHER;
                    }
                }

                // Optional: Duckshot integration.
                DuckshotBridge.HitInfo duckshotHit = null;
                // DuckshotBridge is asked for hit data only when integration is on.
                // allowVictimAttribution is true for explosion and CUSTOM causes, and for hits
                // already classified as explosions.
                if (settings.duckshotIntegrationEnabled) {
                    boolean allowVictimAttribution = shouldAllowDuckshotVictimAttribution(ctx.cause, resolved.projectileType);
                    duckshotHit = DuckshotBridge.resolve(
                            damager,
                            resolved.killer,
                            victim,
                            allowVictimAttribution
                    );
                    if (duckshotHit != null) {
                        applyDuckshotHit(ctx, duckshotHit);
                    }
                }

                if (resolved.killer instanceof Player) {
                    Player killer = (Player) resolved.killer;
                    ctx.killerName = settings.useDisplayNames ? killer.getDisplayName() : killer.getName();
                    // Duckshot templates are tried before the plain pvp keys. If no configured
                    // list matches, a built-in English line is used.
                    // builtInDuckshotFallbackTemplate never returns an empty string once a hit is
                    // present, so in practice the else branch always replaces the template.
                    if (duckshotHit != null && settings.duckshotCustomMessagesEnabled) {
                        TemplatePick duckshotPick = pickDuckshotPvpTemplate(duckshotHit, resolved.projectileType);
                        if (duckshotPick != null && duckshotPick.template != null && !duckshotPick.template.isEmpty()) {
                            template = duckshotPick.template;
                            chosenKey = duckshotPick.key;
                        } else {
                            String fallback = builtInDuckshotFallbackTemplate(duckshotHit, resolved.projectileType);
                            if (!fallback.isEmpty()) {
                                template = fallback;
                                chosenKey = "duckshot.pvp.builtin";
                            }
                        }
                    }

                    // chosenKey still equal to "unknown" means no Duckshot template was applied.
                    // The standard pvp lookup then runs, and pvp.PlayerMelee is the last resort
                    // when the specific list is empty.
                    if (template == null || template.isEmpty() || chosenKey.equals("unknown")) {
                        String pvpKey = resolvePvpKey(damager, resolved.projectileType, resolved.hasWeapon);
                        chosenKey = "pvp." + pvpKey;
                        template = pick(repo.getList("death-messages.pvp." + pvpKey));

                        if (template == null || template.isEmpty()) {
                            template = pick(repo.getList("death-messages.pvp.PlayerMelee"));
                            chosenKey = "pvp.PlayerMelee";
                        }
                    }
                } else if (resolved.killer instanceof LivingEntity) {
                    LivingEntity mob = (LivingEntity) resolved.killer;
                    // The namedmob section is used only when the setting is on and the mob has a
                    // non-empty custom name. That section name becomes part of every key lookup
                    // below.
                    boolean useNamed = settings.useNamedMobMessages && mob.getCustomName() != null && !mob.getCustomName().isEmpty();
                    String section = useNamed ? "namedmob" : "mob";

                    String baseKey = MobKeyResolver.toBaseKey(mob);
                    ctx.killerName = resolveMobName(mob, baseKey, useNamed);
                    if (duckshotHit != null && settings.duckshotCustomMessagesEnabled) {
                        TemplatePick duckshotMobPick = pickDuckshotMobTemplate(duckshotHit, resolved.projectileType);
                        if (duckshotMobPick != null && duckshotMobPick.template != null && !duckshotMobPick.template.isEmpty()) {
                            template = duckshotMobPick.template;
                            chosenKey = duckshotMobPick.key;
                        } else {
                            String fallback = builtInDuckshotFallbackTemplate(duckshotHit, resolved.projectileType);
                            if (!fallback.isEmpty()) {
                                template = fallback;
                                chosenKey = "duckshot.mob.builtin";
                            }
                        }
                    }
                    // resolveMobMessageKey may return a key whose list is empty. In that case the
                    // code falls back to section.DefaultMelee, DefaultExplosion or
                    // DefaultProjectile, chosen by the resolved projectile kind.
                    if (template == null || template.isEmpty() || chosenKey.equals("unknown")) {
                        String mobKey = resolveMobMessageKey(section, baseKey, resolved.projectileType, resolved.mobHasCustomWeapon);

                        chosenKey = section + "." + mobKey;
                        template = pick(repo.getList("death-messages." + section + "." + mobKey));

                        if (template == null || template.isEmpty()) {
                            // reliable fallbacks
                            String fallback;
                            if (resolved.projectileType == ProjectileType.NONE) {
                                fallback = "DefaultMelee";
                            } else if (resolved.projectileType.isExplosion()) {
                                fallback = "DefaultExplosion";
                            } else {
                                fallback = "DefaultProjectile";
                            }
                            template = pick(repo.getList("death-messages." + section + "." + fallback));
                            chosenKey = section + "." + fallback;
                        }
                    }
                } else if (duckshotHit != null && settings.duckshotCustomMessagesEnabled) {
                    // Non Player/LivingEntity attacker. Use Duckshot-only fallback when available.
                    String fallback = builtInDuckshotFallbackTemplate(duckshotHit, resolved.projectileType);
                    if (!fallback.isEmpty()) {
                        template = fallback;
                        chosenKey = "duckshot.unknown.builtin";
                    } else {
                        chosenKey = "unknown";
                        template = pick(repo.getList("death-messages.unknown"));
                    }
                } else {
                    chosenKey = "unknown";
                    template = pick(repo.getList("death-messages.unknown"));
                }
            }
        } else if (lastDamage != null) {
            // Causes with no attacking entity. The tracked last attacker counts only if its hit is
            // no older than lastAttackerWindowMillis. With a 10000 ms window, a hit 9000 ms ago
            // counts and a hit 11000 ms ago does not.
            ctx.cause = lastDamage.getCause();

            // Natural: use last attacker window
            LastAttacker last = attackerTracker.get(victim.getUniqueId());
            boolean hasRecentAttacker = (last != null)
                    && ((System.currentTimeMillis() - last.getTimeMillis()) <= settings.lastAttackerWindowMillis);

            // The environmental Duckshot hit is looked up once, here, and shared by the fire,
            // potion, custom and explosion branches below.
            DuckshotBridge.HitInfo duckshotEnvironmentalHit = settings.duckshotIntegrationEnabled
                    ? DuckshotBridge.resolve(null, null, victim)
                    : null;
            // Drop the environmental Duckshot hit if a newer, different attacker was tracked since.
            duckshotEnvironmentalHit = rejectDuckshotHitIfNewerAttacker(duckshotEnvironmentalHit, last);

            // Fall deaths check three cases in order: parachute fail first, then a recent attacker
            // (kill-aware keys), then plain distance. A plain fall of 5.0 blocks or more is
            // FallLong and anything shorter is FallShort.
            if (ctx.cause == EntityDamageEvent.DamageCause.FALL) {
                if (isParachuteFail(victim)) {
                    chosenKey = "natural.FallParachute";
                    template = pickNatural("FallParachute");
                    if (template == null || template.isEmpty()) {
                        template = pickNatural("FallLong");
                        chosenKey = "natural.FallLong";
                    }
                } else if (hasRecentAttacker) {
                    // Only the fall branch copies the tracked weapon name. The void, drowning,
                    // lava and fire kills below set the killer name alone, so %weapon% in their
                    // templates falls back to the default text.
                    ctx.killerName = resolveLastAttackerName(last);
                    ctx.weaponName = last.getWeaponName();
                    chosenKey = "natural.FallKill";
                    template = pickNaturalKillAware("Fall", ctx, victim);
                } else {
                    double fallDist = victim.getFallDistance();
                    if (fallDist >= 5.0D) {
                        chosenKey = "natural.FallLong";
                        template = pickNatural("FallLong");
                    } else {
                        chosenKey = "natural.FallShort";
                        template = pickNatural("FallShort");
                    }
                }
            } else if (ctx.cause == EntityDamageEvent.DamageCause.VOID) {
                if (hasRecentAttacker) {
                    ctx.killerName = resolveLastAttackerName(last);
                    chosenKey = "natural.VoidKill";
                    template = pickNatural("VoidKill");
                } else {
                    chosenKey = "natural.VoidFall";
                    template = pickNatural("VoidFall");
                }
            } else if (ctx.cause == EntityDamageEvent.DamageCause.DROWNING) {
                if (hasRecentAttacker) {
                    ctx.killerName = resolveLastAttackerName(last);
                    chosenKey = "natural.DrowningKill";
                    template = pickNatural("DrowningKill");
                } else {
                    chosenKey = "natural.Drowning";
                    template = pickNatural("Drowning");
                }
            } else if (ctx.cause == EntityDamageEvent.DamageCause.LAVA) {
                if (hasRecentAttacker) {
                    ctx.killerName = resolveLastAttackerName(last);
                    chosenKey = "natural.LavaKill";
                    template = pickNatural("LavaKill");
                } else {
                    chosenKey = "natural.Lava";
                    template = pickNatural("Lava");
                }
            } else if (ctx.cause == EntityDamageEvent.DamageCause.FIRE_TICK) {
                // A Duckshot natural template exists only when custom messages are on and an
                // environmental hit survived the newer-attacker check. It replaces the FireTick
                // keys, and its key has the form duckshot.natural.fire_tick.
                TemplatePick duckshotNatural = settings.duckshotCustomMessagesEnabled
                        ? pickDuckshotNaturalTemplate(duckshotEnvironmentalHit, ctx.cause)
                        : null;
                if (duckshotNatural != null) {
                    applyDuckshotHit(ctx, duckshotEnvironmentalHit);
                    chosenKey = duckshotNatural.key;
                    template = duckshotNatural.template;
                } else {
                    if (hasRecentAttacker) {
                        ctx.killerName = resolveLastAttackerName(last);
                        chosenKey = "natural.FireTickKill";
                        template = pickNatural("FireTickKill");
                    } else {
                        chosenKey = "natural.FireTick";
                        template = pickNatural("FireTick");
                    }
                }
            } else if (ctx.cause == EntityDamageEvent.DamageCause.FIRE) {
                TemplatePick duckshotNatural = settings.duckshotCustomMessagesEnabled
                        ? pickDuckshotNaturalTemplate(duckshotEnvironmentalHit, ctx.cause)
                        : null;
                if (duckshotNatural != null) {
                    applyDuckshotHit(ctx, duckshotEnvironmentalHit);
                    chosenKey = duckshotNatural.key;
                    template = duckshotNatural.template;
                } else {
                    if (hasRecentAttacker) {
                        ctx.killerName = resolveLastAttackerName(last);
                        chosenKey = "natural.FireBlockKill";
                        template = pickNatural("FireBlockKill");
                    } else {
                        chosenKey = "natural.FireBlock";
                        template = pickNatural("FireBlock");
                    }
                }
            } else if (ctx.cause == EntityDamageEvent.DamageCause.SUFFOCATION) {
                // Suffocation and starvation never look at attackers or Duckshot data.
                chosenKey = "natural.Suffocation";
                template = pickNatural("Suffocation");
            } else if (ctx.cause == EntityDamageEvent.DamageCause.STARVATION) {
                chosenKey = "natural.Starvation";
                template = pickNatural("Starvation");
            } else if (ctx.cause == EntityDamageEvent.DamageCause.POISON) {
                // The poison, wither and magic branches follow the same pattern as fire. A
                // Duckshot hit wins; otherwise a fixed Potion key is used, with no attacker-aware
                // variant.
                TemplatePick duckshotNatural = settings.duckshotCustomMessagesEnabled
                        ? pickDuckshotNaturalTemplate(duckshotEnvironmentalHit, ctx.cause)
                        : null;
                if (duckshotNatural != null) {
                    applyDuckshotHit(ctx, duckshotEnvironmentalHit);
                    chosenKey = duckshotNatural.key;
                    template = duckshotNatural.template;
                } else {
                    chosenKey = "natural.PotionPoison";
                    template = pickNatural("PotionPoison");
                }
            } else if (ctx.cause == EntityDamageEvent.DamageCause.WITHER) {
                TemplatePick duckshotNatural = settings.duckshotCustomMessagesEnabled
                        ? pickDuckshotNaturalTemplate(duckshotEnvironmentalHit, ctx.cause)
                        : null;
                if (duckshotNatural != null) {
                    applyDuckshotHit(ctx, duckshotEnvironmentalHit);
                    chosenKey = duckshotNatural.key;
                    template = duckshotNatural.template;
                } else {
                    chosenKey = "natural.PotionWither";
                    template = pickNatural("PotionWither");
                }
            } else if (ctx.cause == EntityDamageEvent.DamageCause.MAGIC) {
                TemplatePick duckshotNatural = settings.duckshotCustomMessagesEnabled
                        ? pickDuckshotNaturalTemplate(duckshotEnvironmentalHit, ctx.cause)
                        : null;
                if (duckshotNatural != null) {
                    applyDuckshotHit(ctx, duckshotEnvironmentalHit);
                    chosenKey = duckshotNatural.key;
                    template = duckshotNatural.template;
                } else {
                    chosenKey = "natural.PotionHarming";
                    template = pickNatural("PotionHarming");
                }
            } else if (ctx.cause == EntityDamageEvent.DamageCause.CUSTOM) {
                // CUSTOM damage first looks for a tracked vehicle hit. It uses the same age window
                // as attackers and only counts when vehicleMcIntegrationEnabled is set.
                VehicleHit vehicleHit = settings.vehicleMcIntegrationEnabled
                        ? attackerTracker.getVehicleHit(victim.getUniqueId())
                        : null;
                boolean hasRecentVehicle = (vehicleHit != null)
                        && ((System.currentTimeMillis() - vehicleHit.getTimeMillis()) <= settings.lastAttackerWindowMillis);
                if (hasRecentVehicle) {
                    ctx.killerName = vehicleHit.getDriverName();
                    ctx.vehicleTypeId = vehicleHit.getVehicleTypeId();
                    ctx.vehicleName = vehicleHit.getVehicleName();
                    // A missing vehicle name becomes "vehicle", and that name also fills the
                    // weapon slot when no weapon is known. %weapon% therefore shows the vehicle.
                    if (ctx.vehicleName == null || ctx.vehicleName.isEmpty()) {
                        ctx.vehicleName = "vehicle";
                    }
                    if (ctx.weaponName == null || ctx.weaponName.isEmpty()) {
                        ctx.weaponName = ctx.vehicleName;
                    }

                    // The key choice depends on the driver name: a non-empty name selects
                    // VehicleRunOverByDriver, otherwise VehicleRunOver.
                    if (ctx.killerName != null && !ctx.killerName.isEmpty()) {
                        chosenKey = "natural.VehicleRunOverByDriver";
                        template = pickNatural("VehicleRunOverByDriver");
                    } else {
                        chosenKey = "natural.VehicleRunOver";
                        template = pickNatural("VehicleRunOver");
                    }
                } else {
                    // Generic custom credit fallback.
                    if (settings.duckshotCustomMessagesEnabled) {
                        // Without an environmental hit, an attacker tracked within the last 1500
                        // ms is looked up as a live entity and passed to DuckshotBridge. Only
                        // online players can be found this way, because resolveLastAttackerEntity
                        // returns null for other attackers.
                        DuckshotBridge.HitInfo duckshotHit = duckshotEnvironmentalHit;
                        if (duckshotHit == null
                                && settings.duckshotIntegrationEnabled
                                && isVeryRecentAttacker(last, 1500L)) {
                            // Resolve by the very recent tracked attacker.
                            Entity recentAttackerEntity = resolveLastAttackerEntity(last);
                            if (recentAttackerEntity != null) {
                                duckshotHit = DuckshotBridge.resolve(null, recentAttackerEntity, null, false);
                            }
                        }
                        if (duckshotHit != null) {
                            applyDuckshotHit(ctx, duckshotHit);
                            // The tracked attacker name fills the killer slot only if the Duckshot
                            // hit gave none and that attacker is still inside the normal window.
                            if ((ctx.killerName == null || ctx.killerName.isEmpty()) && hasRecentAttacker) {
                                ctx.killerName = resolveLastAttackerName(last);
                            }
                            // The built-in wording depends on the inferred kind: explosive weapons
                            // give "blown up", very recent hits give "shot", and older timestamped
                            // hits give "killed". When no vehicle and no Duckshot hit apply, the
                            // template stays the unknown one.
                            ProjectileType inferredType = inferDuckshotCustomFallbackType(duckshotHit);
                            String fallback = builtInDuckshotFallbackTemplate(duckshotHit, inferredType);
                            if (!fallback.isEmpty()) {
                                chosenKey = "duckshot.custom.builtin";
                                template = fallback;
                            }
                        }
                    }
                }
            } else if (ctx.cause == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION
                    || ctx.cause == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION) {
                // The hit is applied even when custom messages are off, so the weapon fields and
                // hover text are filled although the natural.Explosion template is used.
                DuckshotBridge.HitInfo duckshotHit = duckshotEnvironmentalHit;
                if (duckshotHit != null) {
                    applyDuckshotHit(ctx, duckshotHit);
                    if (settings.duckshotCustomMessagesEnabled) {
                        String fallback = builtInDuckshotFallbackTemplate(duckshotHit, ProjectileType.EXPLOSION);
                        if (!fallback.isEmpty()) {
                            chosenKey = "duckshot.explosion.builtin";
                            template = fallback;
                        } else {
                            chosenKey = "natural.Explosion";
                            template = pickNatural("Explosion");
                        }
                    } else {
                        chosenKey = "natural.Explosion";
                        template = pickNatural("Explosion");
                    }
                } else {
                    chosenKey = "natural.Explosion";
                    template = pickNatural("Explosion");
                }
            }
        }

        // Placeholders are substituted before color translation, so & codes inside names and
        // weapon names are translated along with the template's own codes.
        String prefix = Chat.prefix(null);
        String suffix = repo.getString("death-messages.suffix", "");

        String rendered = applyPlaceholders(template, ctx);
        String finalMessage = Text.color(prefix + rendered + suffix);

        // If the substituted template has no visible text once colors are stripped, for example an
        // empty unknown list, the message becomes the victim's plain name followed by " died".
        if (finalMessage == null || Text.stripColor(rendered).trim().isEmpty()) {
            finalMessage = Text.color(prefix + victim.getName() + " died" + suffix);
        }

        String hoverTarget = "";
        String hoverText = "";
        // Hover text is only attempted for a non-blank weapon name. buildDuckshotWeaponHover still
        // returns "" unless a weapon id, type or lore was set, so a plain held-item name gets no
        // hover.
        if (settings.duckshotIntegrationEnabled
                && ctx.weaponName != null
                && !ctx.weaponName.isBlank()) {

            String builtHover = buildDuckshotWeaponHover(ctx);
            if (!builtHover.isBlank()) {
                hoverTarget = ctx.weaponName;
                hoverText = builtHover;
            }
        }

        return new DeathMessageResult(
                finalMessage,
                chosenKey,
                hoverTarget,
                hoverText,
                ctx.killerName,
                ctx.weaponId,
                ctx.weaponName,
                ctx.cause == null ? "" : ctx.cause.name()
        );
    }

    /**
     * Copies Duckshot weapon data into the context. A blank weapon name keeps the existing one.
     * Id, type and lore are always overwritten, even with null. The attacker name is used only
     * when no killer name is set yet, so a resolved player or mob name wins.
     */
    private void applyDuckshotHit(Context ctx, DuckshotBridge.HitInfo duckshotHit) {
        if (ctx == null || duckshotHit == null) {
            return;
        }
        if (!duckshotHit.weaponName.isBlank()) {
            ctx.weaponName = duckshotHit.weaponName;
        }
        ctx.weaponId = duckshotHit.weaponId;
        ctx.weaponType = duckshotHit.weaponType;
        ctx.weaponLore = duckshotHit.weaponLore;
        if ((ctx.killerName == null || ctx.killerName.isEmpty())
                && duckshotHit.attackerName != null
                && !duckshotHit.attackerName.isBlank()) {
            ctx.killerName = duckshotHit.attackerName;
        }
    }

    /**
     * Returns true for explosion and CUSTOM causes and for explosion-type hits, and false for
     * every other case, including melee and ordinary projectiles.
     */
    private boolean shouldAllowDuckshotVictimAttribution(EntityDamageEvent.DamageCause cause,
                                                         ProjectileType projectileType) {
        if (cause == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION
                || cause == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION
                || cause == EntityDamageEvent.DamageCause.CUSTOM) {
            return true;
        }
        return projectileType != null && projectileType.isExplosion();
    }

    /**
     * Keeps a hit with no timestamp or no tracked attacker. Worked example: a hit stamped at 10000
     * is kept if the tracked attack is at 10250 or earlier. A tracked attack at 10300 keeps it
     * only when isSameDuckshotAttacker matches the two sources, and otherwise returns null.
     */
    private DuckshotBridge.HitInfo rejectDuckshotHitIfNewerAttacker(DuckshotBridge.HitInfo hit,
                                                                    LastAttacker last) {
        if (hit == null || last == null || hit.timestampMillis <= 0L) {
            return hit;
        }
        // Keep the hit if the tracked attacker is not newer than it (with a small tolerance).
        if (last.getTimeMillis() <= hit.timestampMillis + 250L) {
            return hit;
        }
        // If the newest tracked attacker still resolves to the same source identity, keep it.
        return isSameDuckshotAttacker(hit, last) ? hit : null;
    }

    /**
     * With maxAgeMillis 1500 this is true for an attack stamped 1500 ms ago or less, and false
     * when last is null.
     */
    private boolean isVeryRecentAttacker(LastAttacker last, long maxAgeMillis) {
        return last != null
                && (System.currentTimeMillis() - last.getTimeMillis()) <= maxAgeMillis;
    }

    /**
     * Compares UUIDs as strings, ignoring case, when both sides have one. Otherwise it compares
     * color-stripped names, and a blank name on either side counts as no match.
     */
    private boolean isSameDuckshotAttacker(DuckshotBridge.HitInfo hit, LastAttacker last) {
        if (hit == null || last == null) {
            return false;
        }

        // Best case: both sides track actual UUIDs.
        if (last.getAttackerUuid() != null
                && hit.attackerUuid != null
                && !hit.attackerUuid.isBlank()) {
            return last.getAttackerUuid().toString().equalsIgnoreCase(hit.attackerUuid);
        }

        // Fallback for non-player/custom sources: compare normalized names.
        String hitName = comparableName(hit.attackerName);
        if (hitName.isEmpty()) {
            return false;
        }
        String lastName = comparableName(resolveLastAttackerName(last));
        return !lastName.isEmpty() && lastName.equalsIgnoreCase(hitName);
    }

    /**
     * Translates & codes to section codes before stripping, so both styles are removed: "&cBob "
     * becomes "Bob". Null or blank input gives "".
     */
    private String comparableName(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String colored = ChatColor.translateAlternateColorCodes('&', value);
        String stripped = ChatColor.stripColor(colored);
        if (stripped == null) {
            stripped = colored;
        }
        return stripped.trim();
    }

    /**
     * Any failure while reading the biome, as well as a null biome, gives "Unknown", so the
     * %biome% placeholder always has a value.
     */
    private String safeBiomeName(Location loc) {
        try {
            Biome b = loc.getBlock().getBiome();
            return b == null ? "Unknown" : Text.prettyEnumName(b.name());
        } catch (Throwable t) {
            return "Unknown";
        }
    }

    /**
     * Picks randomly from death-messages.natural.<key>. A missing or empty list falls back to the
     * unknown list, so natural keys never leave the template blank unless unknown is empty too.
     */
    private String pickNatural(String key) {
        List<String> list = repo.getList("death-messages.natural." + key);
        String picked = pick(list);
        if (picked == null || picked.isEmpty()) {
            // If natural list is missing, fallback is "Unknown" messages.
            return pick(repo.getList("death-messages.unknown"));
        }
        return picked;
    }

    /**
     * Tries <base>KillWeapon only when a weapon name is known, then <base>Kill, then the plain
     * natural key through pickNatural. For base "Fall" with a weapon, the order is FallKillWeapon,
     * FallKill, Fall.
     */
    private String pickNaturalKillAware(String base, Context ctx, Player victim) {
        // If weapon present, try base + "KillWeapon" first.
        if (ctx.weaponName != null && !ctx.weaponName.isEmpty()) {
            String k = base + "KillWeapon";
            String picked = pick(repo.getList("death-messages.natural." + k));
            if (picked != null && !picked.isEmpty()) return picked;
        }

        // Then base + "Kill"
        String k = base + "Kill";
        String picked = pick(repo.getList("death-messages.natural." + k));
        if (picked != null && !picked.isEmpty()) return picked;

        // Fallback to base key.
        return pickNatural(base);
    }

    /**
     * Lookup order from most to least specific: weapon-id, weapon-type, attack-class (EXPLOSIVE,
     * MELEE or PROJECTILE), then default. The returned key records which level matched, for
     * example duckshot.pvp.weapon-type.RIFLE. Returns null when every list is empty.
     */
    private TemplatePick pickDuckshotPvpTemplate(DuckshotBridge.HitInfo duckshotHit, ProjectileType projectileType) {
        if (duckshotHit == null) {
            return null;
        }
        String root = "death-messages.duckshot.pvp";
        String weaponId = duckshotHit.weaponId == null ? "" : duckshotHit.weaponId.trim();
        String weaponType = duckshotHit.weaponType == null ? "" : duckshotHit.weaponType.trim();
        String attackClass = duckshotAttackClass(duckshotHit, projectileType);

        if (!weaponId.isEmpty()) {
            String byId = pickSectionListByKey(root + ".weapon-id", weaponId);
            if (!byId.isEmpty()) {
                return new TemplatePick("duckshot.pvp.weapon-id." + weaponId, byId);
            }
        }
        if (!weaponType.isEmpty()) {
            String byType = pickSectionListByKey(root + ".weapon-type", weaponType);
            if (!byType.isEmpty()) {
                return new TemplatePick("duckshot.pvp.weapon-type." + weaponType, byType);
            }
        }
        String byClass = pickSectionListByKey(root + ".attack-class", attackClass);
        if (!byClass.isEmpty()) {
            return new TemplatePick("duckshot.pvp.attack-class." + attackClass, byClass);
        }
        String def = pick(repo.getList(root + ".default"));
        if (!def.isEmpty()) {
            return new TemplatePick("duckshot.pvp.default", def);
        }
        return null;
    }

    /**
     * Same four-level lookup as the pvp version, but under death-messages.duckshot.mob and with
     * duckshot.mob keys.
     */
    private TemplatePick pickDuckshotMobTemplate(DuckshotBridge.HitInfo duckshotHit, ProjectileType projectileType) {
        if (duckshotHit == null) {
            return null;
        }
        String root = "death-messages.duckshot.mob";
        String weaponId = duckshotHit.weaponId == null ? "" : duckshotHit.weaponId.trim();
        String weaponType = duckshotHit.weaponType == null ? "" : duckshotHit.weaponType.trim();
        String attackClass = duckshotAttackClass(duckshotHit, projectileType);

        if (!weaponId.isEmpty()) {
            String byId = pickSectionListByKey(root + ".weapon-id", weaponId);
            if (!byId.isEmpty()) {
                return new TemplatePick("duckshot.mob.weapon-id." + weaponId, byId);
            }
        }
        if (!weaponType.isEmpty()) {
            String byType = pickSectionListByKey(root + ".weapon-type", weaponType);
            if (!byType.isEmpty()) {
                return new TemplatePick("duckshot.mob.weapon-type." + weaponType, byType);
            }
        }
        String byClass = pickSectionListByKey(root + ".attack-class", attackClass);
        if (!byClass.isEmpty()) {
            return new TemplatePick("duckshot.mob.attack-class." + attackClass, byClass);
        }
        String def = pick(repo.getList(root + ".default"));
        if (!def.isEmpty()) {
            return new TemplatePick("duckshot.mob.default", def);
        }
        return null;
    }

    /**
     * A hit is classed as EXPLOSION or NONE only from its own weapon data, never as a projectile,
     * so the built-in line reads "blown up" or "killed". Returns null without a hit or cause.
     */
    private TemplatePick pickDuckshotNaturalTemplate(DuckshotBridge.HitInfo duckshotHit,
                                                     EntityDamageEvent.DamageCause cause) {
        if (duckshotHit == null || cause == null) {
            return null;
        }
        ProjectileType inferredType = isDuckshotExplosive(duckshotHit, ProjectileType.NONE)
                ? ProjectileType.EXPLOSION
                : ProjectileType.NONE;
        String fallback = builtInDuckshotFallbackTemplate(duckshotHit, inferredType);
        if (fallback.isEmpty()) {
            return null;
        }
        String key = "duckshot.natural." + cause.name().toLowerCase(Locale.ROOT);
        return new TemplatePick(key, fallback);
    }

    /**
     * Matches section keys case-insensitively and uses the first match, so a weapon id "AK47"
     * finds a key "ak47". A missing section, a blank wanted key or no match returns "".
     */
    private String pickSectionListByKey(String sectionPath, String wantedKey) {
        if (wantedKey == null || wantedKey.isBlank()) {
            return "";
        }
        ConfigurationSection sec = repo.getSection(sectionPath);
        if (sec == null) {
            return "";
        }
        for (String key : sec.getKeys(false)) {
            if (key == null) {
                continue;
            }
            if (key.equalsIgnoreCase(wantedKey)) {
                return pick(sec.getStringList(key));
            }
        }
        return "";
    }

    /**
     * Fixed fallback lines for when no configured Duckshot template exists. Explosive weapons or
     * explosion types win over the projectile kind, and only NONE gives the "killed" wording.
     */
    private String builtInDuckshotFallbackTemplate(DuckshotBridge.HitInfo duckshotHit, ProjectileType projectileType) {
        if (duckshotHit == null) {
            return "";
        }
        if (isDuckshotExplosive(duckshotHit, projectileType)) {
            return "%victim% was blown up by %killer% using %weapon%";
        }
        if (projectileType == ProjectileType.NONE) {
            return "%victim% was killed by %killer% using %weapon%";
        }
        return "%victim% was shot by %killer% using %weapon%";
    }

    /**
     * Gives the attack-class key used in config lookups. Explosive detection is checked first, so
     * an explosive weapon fired as a projectile is still EXPLOSIVE.
     */
    private String duckshotAttackClass(DuckshotBridge.HitInfo duckshotHit, ProjectileType projectileType) {
        if (isDuckshotExplosive(duckshotHit, projectileType)) {
            return "EXPLOSIVE";
        }
        if (projectileType == ProjectileType.NONE) {
            return "MELEE";
        }
        return "PROJECTILE";
    }

    /**
     * Examples: an explosive weapon gives EXPLOSION. A hit stamped 1000 ms ago gives OTHER, one
     * stamped 2000 ms ago gives NONE, and a hit with no timestamp gives OTHER.
     */
    private ProjectileType inferDuckshotCustomFallbackType(DuckshotBridge.HitInfo duckshotHit) {
        if (isDuckshotExplosive(duckshotHit, ProjectileType.NONE)) {
            return ProjectileType.EXPLOSION;
        }
        if (duckshotHit != null && duckshotHit.timestampMillis > 0L) {
            // Very recent hits are treated as explicit projectile-like attribution.
            return (System.currentTimeMillis() - duckshotHit.timestampMillis) <= 1500L
                    ? ProjectileType.OTHER
                    : ProjectileType.NONE;
        }
        return ProjectileType.OTHER;
    }

    /**
     * Returns true if the projectile kind is an explosion, if the weapon type equals EXPLOSIVE in
     * any case, or if the lower-cased weapon id contains any of the listed substrings. Any id
     * containing one of those substrings anywhere counts, so "landmine_x" matches "mine".
     */
    private boolean isDuckshotExplosive(DuckshotBridge.HitInfo duckshotHit, ProjectileType projectileType) {
        if (projectileType != null && projectileType.isExplosion()) {
            return true;
        }
        if (duckshotHit == null) {
            return false;
        }
        String type = duckshotHit.weaponType == null ? "" : duckshotHit.weaponType.toUpperCase(Locale.ROOT);
        if (type.equals("EXPLOSIVE")) {
            return true;
        }
        String id = duckshotHit.weaponId == null ? "" : duckshotHit.weaponId.toLowerCase(Locale.ROOT);
        return id.contains("rocket")
                || id.contains("grenade")
                || id.contains("launcher")
                || id.contains("claymore")
                || id.contains("mine")
                || id.contains("incendiary")
                || id.contains("explosive")
                || id.contains("m136")
                || id.contains("m32")
                || id.contains("thumper")
                || id.contains("flashbang");
    }

    /**
     * Maps the projectile kind to a pvp list key. Only trident and melee have a custom-weapon
     * variant. NONE and EXPLOSION both end at PlayerCustom or PlayerMelee, depending on hasWeapon.
     */
    private String resolvePvpKey(Entity originalDamager, ProjectileType projectileType, boolean hasWeapon) {
        if (projectileType == ProjectileType.ARROW) {
            return "PlayerArrow";
        }
        if (projectileType == ProjectileType.TRIDENT) {
            return hasWeapon ? "PlayerTridentCustom" : "PlayerTrident";
        }
        if (projectileType == ProjectileType.FIREBALL) {
            return "PlayerFireball";
        }
        if (projectileType == ProjectileType.SNOWBALL) {
            return "PlayerSnowball";
        }
        if (projectileType == ProjectileType.OTHER) {
            return "PlayerProjectileCustom";
        }
        return hasWeapon ? "PlayerCustom" : "PlayerMelee";
    }

    /**
     * Returns the most specific key whose list is non-empty, but falls back to the bare mob key
     * even when that list is empty too; build then uses the section's Default keys. OTHER is the
     * exception and returns DefaultProjectile directly.
     */
    private String resolveMobMessageKey(String section, String baseKey, ProjectileType projectileType, boolean useCustomWeapon) {
        // Exact per-mob keys first
        String sectionPath = "death-messages." + section + ".";

        // For a Skeleton with a custom-named bow the order is SkeletonArrowCustom, SkeletonArrow,
        // then Skeleton.
        if (projectileType == ProjectileType.ARROW) {
            if (useCustomWeapon) {
                String k = baseKey + "ArrowCustom";
                if (!repo.getList(sectionPath + k).isEmpty()) return k;
            }
            String k = baseKey + "Arrow";
            if (!repo.getList(sectionPath + k).isEmpty()) return k;
            if (!repo.getList(sectionPath + baseKey).isEmpty()) return baseKey;
            return baseKey;
        }

        if (projectileType == ProjectileType.TRIDENT) {
            if (useCustomWeapon) {
                String k = baseKey + "TridentCustom";
                if (!repo.getList(sectionPath + k).isEmpty()) return k;
            }
            String k = baseKey + "Trident";
            if (!repo.getList(sectionPath + k).isEmpty()) return k;
            if (!repo.getList(sectionPath + baseKey).isEmpty()) return baseKey;
            return baseKey;
        }

        if (projectileType == ProjectileType.FIREBALL) {
            // fireball key first
            String k = baseKey + "Fireball";
            if (!repo.getList(sectionPath + k).isEmpty()) return k;
            // then the plain mob key
            if (!repo.getList(sectionPath + baseKey).isEmpty()) return baseKey;
            return baseKey;
        }

        if (projectileType == ProjectileType.SNOWBALL) {
            String k = baseKey + "Snowball";
            if (!repo.getList(sectionPath + k).isEmpty()) return k;
            if (!repo.getList(sectionPath + baseKey).isEmpty()) return baseKey;
            return baseKey;
        }

        if (projectileType == ProjectileType.OTHER) {
            if (useCustomWeapon) {
                String k = baseKey + "ProjectileCustom";
                if (!repo.getList(sectionPath + k).isEmpty()) return k;
            }
            String k = baseKey + "Projectile";
            if (!repo.getList(sectionPath + k).isEmpty()) return k;
            return "DefaultProjectile";
        }

        // No projectile suffix exists for explosions. The bare mob key is returned, and build
        // replaces an empty list with DefaultExplosion.
        if (projectileType.isExplosion()) {
            // per-mob explosion key optional, else defaults
            if (!repo.getList(sectionPath + baseKey).isEmpty()) return baseKey;
            return baseKey; // we’ll fall back later
        }

        // Melee
        if (useCustomWeapon) {
            // For a Zombie holding a custom weapon the order is ZombieMeleeCustom, ZombieCustom,
            // ZombieMelee, then Zombie. Without a custom weapon the first two are skipped.
            String meleeCustom = baseKey + "MeleeCustom";
            if (!repo.getList(sectionPath + meleeCustom).isEmpty()) return meleeCustom;

                // Also accept the shorter custom key naming.
                String custom = baseKey + "Custom";
                if (!repo.getList(sectionPath + custom).isEmpty()) return custom;
        }
        String melee = baseKey + "Melee";
        if (!repo.getList(sectionPath + melee).isEmpty()) return melee;
        if (!repo.getList(sectionPath + baseKey).isEmpty()) return baseKey;
        return baseKey;
    }

    /**
     * The custom name is used only for the named section and only if it has visible text after
     * stripping colors. Otherwise mob-names.<baseKey> from config is used, then the pretty enum
     * type name.
     */
    private String resolveMobName(LivingEntity mob, String baseKey, boolean namedSection) {
        if (namedSection) {
            String custom = mob.getCustomName();
            if (custom != null && !Text.stripColor(custom).isEmpty()) return custom;
        }
        String mapped = repo.getString("mob-names." + baseKey, "");
        if (mapped != null && !mapped.isEmpty()) return mapped;

        return Text.prettyEnumName(mob.getType().name());
    }

    /**
     * Used for the TNT source. Players honor useDisplayNames, and other entities use a visible
     * custom name or their pretty type name.
     */
    private String resolveKillerName(Entity killer) {
        if (killer instanceof Player p) {
            return settings.useDisplayNames ? p.getDisplayName() : p.getName();
        }
        String custom = killer.getCustomName();
        if (custom != null && !Text.stripColor(custom).isEmpty()) return custom;
        return Text.prettyEnumName(killer.getType().name());
    }

    /**
     * Returns the main-hand item name for players and for mobs that have equipment, and "" for
     * anything else.
     */
    private String resolveWeaponNameFromEntity(Entity killer) {
        if (killer instanceof Player) {
            PlayerInventory inv = ((Player) killer).getInventory();
            return Text.itemName(inv.getItemInMainHand(), "");
        }
        if (killer instanceof LivingEntity) {
            EntityEquipment eq = ((LivingEntity) killer).getEquipment();
            if (eq != null) {
                return Text.itemName(eq.getItemInMainHand(), "");
            }
        }
        return "";
    }

    /**
     * A player attacker who is still online shows the current name or display name. An offline
     * player uses the stored name. Mobs use a visible custom name, then mob-names.<mobKey>, then a
     * spaced form of the key. A null attacker gives "".
     */
    private String resolveLastAttackerName(LastAttacker last) {
        if (last == null) return "";
        if (last.isAttackerIsPlayer()) {
            UUID uuid = last.getAttackerUuid();
            if (uuid != null) {
                Player online = Bukkit.getPlayer(uuid);
                if (online != null) return settings.useDisplayNames ? online.getDisplayName() : online.getName();
            }
            return last.getAttackerName();
        }
        if (last.isMob()) {
            // Try custom name; fallbacks
            if (last.getMobCustomName() != null && !Text.stripColor(last.getMobCustomName()).isEmpty()) {
                return last.getMobCustomName();
            }
            String baseKey = last.getMobKey();
            String mapped = repo.getString("mob-names." + baseKey, "");
            if (mapped != null && !mapped.isEmpty()) return mapped;
            return prettyCamelCase(baseKey);
        }
        return last.getAttackerName();
    }

    /**
     * Only player attackers can be turned back into entities, and only while they are online.
     * Every other case returns null.
     */
    private Entity resolveLastAttackerEntity(LastAttacker last) {
        if (last != null && last.isAttackerIsPlayer()) {
            UUID uuid = last.getAttackerUuid();
            if (uuid == null) {
                return null;
            }
            try {
                return Bukkit.getPlayer(uuid);
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Inserts a space at each lower-to-upper case boundary: "CaveSpider" becomes "Cave Spider".
     */
    private String prettyCamelCase(String input) {
        if (input == null) return "";
        return input.replaceAll("([a-z])([A-Z])", "$1 $2").trim();
    }

    /**
     * Counts as a parachute fail only when the feature is on, the fall distance reaches the
     * minimum and a material is set. Each require flag adds its own check: the item is somewhere
     * in the inventory, and it is not held in the off hand. With both flags off, a long enough
     * fall alone qualifies.
     */
    private boolean isParachuteFail(Player victim) {
        if (!settings.parachuteEnabled) return false;

        if (victim.getFallDistance() < settings.parachuteMinFallDistance) return false;

        Material mat = settings.parachuteMaterial;
        if (mat == null) return false;

        PlayerInventory inv = victim.getInventory();

        boolean hasInInventory = true;
        if (settings.parachuteRequireInInventory) {
            hasInInventory = inv.contains(mat);
        }

        boolean notInOffhand = true;
        if (settings.parachuteRequireNotInOffhand) {
            ItemStack offhand = inv.getItemInOffHand();
            notInOffhand = (offhand == null) || (offhand.getType() != mat);
        }

        return hasInInventory && notInOffhand;
    }

    /**
     * Replaces every supported %token% by plain string replacement, so any token can appear any
     * number of times. A null template becomes "". Placeholders that are not recognized stay in
     * the text as written.
     */
    private String applyPlaceholders(String template, Context ctx) {
        if (template == null) template = "";

        String out = template;

        String victimUsername = (ctx.victim != null) ? ctx.victim.getName() : "Someone";
        String victimDisplay = (ctx.victim != null)
                ? (settings.useDisplayNames ? ctx.victim.getDisplayName() : ctx.victim.getName())
                : "Someone";

        // Prevent victim color from bleeding into trailing template text.
        victimDisplay = withTrailingResetIfColored(victimDisplay);
        // Username tokens get the raw name with no reset appended. Display tokens get the display
        // name, or the username when useDisplayNames is off.
        out = out.replace("%plrtag%", victimUsername);
        out = out.replace("%victim%", victimDisplay);
        out = out.replace("%victim_name%", victimUsername);
        out = out.replace("%victim_username%", victimUsername);
        out = out.replace("%victim_display%", victimDisplay);
        out = out.replace("%victim_displayname%", victimDisplay);

        String killer = (ctx.killerName != null && !ctx.killerName.isEmpty()) ? ctx.killerName : "something";

        // Keep killer/weapon formatting independent so colors do not persist across tokens.
        killer = withTrailingResetIfColored(killer);
        // The default killer text is "something", used when no killer name was resolved, for
        // example for a natural death with no recent attacker.
        out = out.replace("%killer%", killer);
        out = out.replace("%killer2%", killer);
        out = out.replace("%entity%", killer);
        out = out.replace("%attacker%", killer);
        out = out.replace("%killer_name%", killer);
        out = out.replace("%killer_display%", killer);
        out = out.replace("%killer_displayname%", killer);

        // With no weapon name, the Text.itemName fallback for a null item is used. The weapon then
        // gets a leading &f if it has no color of its own, plus a trailing reset, so it reads as
        // white and does not tint the words after it.
        String weapon = (ctx.weaponName != null && !ctx.weaponName.isEmpty()) ? ctx.weaponName : Text.itemName(null, "their fists");
        weapon = ensureLeadingReadableColor(weapon);
        weapon = withTrailingResetIfColored(weapon);
        out = out.replace("%weapon%", weapon);
        out = out.replace("%weapon_name%", weapon);

        String weaponId = (ctx.weaponId == null) ? "" : ctx.weaponId;
        String weaponType = (ctx.weaponType == null) ? "" : ctx.weaponType;
        String weaponLore = (ctx.weaponLore == null) ? "" : ctx.weaponLore;
        // Id, type and lore are substituted as given, with no color handling. They are empty
        // unless a Duckshot hit supplied them.
        out = out.replace("%weapon_id%", weaponId);
        out = out.replace("%weaponid%", weaponId);
        out = out.replace("%weapon_type%", weaponType);
        out = out.replace("%weapontype%", weaponType);
        out = out.replace("%weapon_lore%", weaponLore);
        out = out.replace("%weaponlore%", weaponLore);
        out = out.replace("%duckshot_weapon_id%", weaponId);
        out = out.replace("%duckshot_weapon_type%", weaponType);
        out = out.replace("%duckshot_weapon_name%", weapon);
        out = out.replace("%duckshot_weapon_lore%", weaponLore);

        String vehicleName = (ctx.vehicleName == null) ? "" : ctx.vehicleName;
        String vehicleTypeId = (ctx.vehicleTypeId == null) ? "" : ctx.vehicleTypeId;
        out = out.replace("%vehicle%", vehicleName);
        out = out.replace("%vehicle_name%", vehicleName);
        out = out.replace("%vehicle_type%", vehicleTypeId);
        out = out.replace("%vehicle_id%", vehicleTypeId);

        out = out.replace("%world%", ctx.worldName == null ? "" : ctx.worldName);
        out = out.replace("%biome%", ctx.biomeName == null ? "" : ctx.biomeName);

        out = out.replace("%x%", String.valueOf(ctx.x));
        out = out.replace("%y%", String.valueOf(ctx.y));
        out = out.replace("%z%", String.valueOf(ctx.z));

        // A distance of 0 means unknown or different worlds, so the token becomes an empty string
        // rather than "0".
        out = out.replace("%distance%", ctx.distance <= 0 ? "" : String.valueOf(ctx.distance));
        return out;
    }

    /**
     * The first line is the weapon name. Lore is split on '|', blank parts are skipped and at most
     * five parts are added. Lore "Scoped||Heavy| " with name "Rifle" gives three lines: Rifle,
     * Scoped, Heavy. Returns "" when id, type and lore are all empty.
     */
    private String buildDuckshotWeaponHover(Context ctx) {
        if (ctx == null) {
            return "";
        }

        String weapon = ctx.weaponName == null ? "" : ctx.weaponName.trim();
        String weaponId = ctx.weaponId == null ? "" : ctx.weaponId.trim();
        String weaponType = ctx.weaponType == null ? "" : ctx.weaponType.trim();
        String weaponLore = ctx.weaponLore == null ? "" : ctx.weaponLore.trim();

        if (weaponId.isEmpty() && weaponType.isEmpty() && weaponLore.isEmpty()) {
            return "";
        }

        List<String> lines = new ArrayList<>();
        if (!weapon.isEmpty()) {
            lines.add(sanitizeHoverLine(weapon));
        }
        if (!weaponLore.isEmpty()) {
            String[] loreParts = weaponLore.split("\\|");
            int added = 0;
            for (String part : loreParts) {
                String clean = sanitizeHoverLine(part);
                if (clean.isBlank()) {
                    continue;
                }
                lines.add(clean);
                if (++added >= 5) {
                    break;
                }
            }
        }

        return String.join("\n", lines);
    }

    /**
     * Flattens line breaks to spaces, collapses runs of spaces to one and cuts the result to 140
     * characters, so a single lore entry cannot add extra lines or grow without bound.
     */
    private String sanitizeHoverLine(String in) {
        if (in == null) {
            return "";
        }
        String s = in.replace('\n', ' ').replace('\r', ' ').trim();
        while (s.contains("  ")) {
            s = s.replace("  ", " ");
        }
        if (s.length() > 140) {
            return s.substring(0, 140);
        }
        return s;
    }

    /**
     * Appends a reset in the same code style the value uses: "&cBob" becomes "&cBob&r". If any
     * section sign is present, the section-style reset is used. Values with no color code at all,
     * or that already end in a reset, are returned unchanged.
     */
    private String withTrailingResetIfColored(String value) {
        if (value == null || value.isEmpty()) {
            return value == null ? "" : value;
        }

        boolean hasSection = value.indexOf('\u00A7') >= 0;
        boolean hasAmp = value.indexOf('&') >= 0;
        if (!hasSection && !hasAmp) {
            return value;
        }

        String reset = ChatColor.RESET.toString();
        String lower = value.toLowerCase(Locale.ROOT);
        if (value.endsWith(reset) || lower.endsWith("&r")) {
            return value;
        }

        // Match the delimiter style used in color input.
        if (hasSection) {
            // A value that mixes both styles also gets the section-style reset.
            return value + reset;
        }
        return value + "&r";
    }

    /**
     * The check for a leading code looks at the trimmed text, but the original value keeps its
     * spacing. " &aRifle" is unchanged, while "Rifle" becomes "&fRifle".
     */
    private String ensureLeadingReadableColor(String value) {
        if (value == null || value.isBlank()) {
            return value == null ? "" : value;
        }

        String trimmed = value.trim();
        if (startsWithLegacyColor(trimmed)) {
            return value;
        }

        // Force a neutral readable base color when no leading color exists.
        return "&f" + value;
    }

    /**
     * Only the first two characters matter: a section sign or '&' followed by a code accepted by
     * isLegacyColorCode.
     */
    private boolean startsWithLegacyColor(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }

        char c0 = value.charAt(0);
        if (c0 == '\u00A7' && value.length() >= 2) {
            return isLegacyColorCode(value.charAt(1));
        }
        if (c0 == '&' && value.length() >= 2) {
            return isLegacyColorCode(value.charAt(1));
        }

        return false;
    }

    /**
     * Accepts the hex digits 0-9 and a-f, the formatting codes k to o, the reset r and the hex
     * prefix x, in either case.
     */
    private boolean isLegacyColorCode(char code) {
        char c = Character.toLowerCase(code);
        return (c >= '0' && c <= '9')
                || (c >= 'a' && c <= 'f')
                || c == 'k' || c == 'l' || c == 'm' || c == 'n' || c == 'o' || c == 'r' || c == 'x';
    }

    /**
     * Picks uniformly at random, so repeated deaths of the same kind can differ. A null or empty
     * list and a null entry both give "", never null.
     */
    private String pick(List<String> list) {
        if (list == null || list.isEmpty()) return "";
        int idx = ThreadLocalRandom.current().nextInt(list.size());
        String s = list.get(idx);
        return s == null ? "" : s;
    }

    // ---------- Resolution ----------

    private ResolvedDamager resolveDamager(EntityDamageByEntityEvent event) {
        // Finds the entity to credit, in priority order: a projectile's entity shooter, the
        // DamageSource causing entity, the DamageSource direct entity (or its shooter), and
        // finally the raw damager. A projectile whose shooter is not an entity can remain the
        // killer, and build then treats it as neither player nor mob.
        Entity damager = event == null ? null : event.getDamager();
        EntityDamageEvent.DamageCause cause = event == null ? null : event.getCause();
        ResolvedDamager out = new ResolvedDamager();
        out.originalDamager = damager;
        out.killer = damager;
        out.projectileType = ProjectileType.NONE;

        Entity sourceDirect = null;
        Entity sourceCausing = null;
        if (event != null) {
            try {
                DamageSource damageSource = event.getDamageSource();
                if (damageSource != null) {
                    sourceDirect = damageSource.getDirectEntity();
                    sourceCausing = damageSource.getCausingEntity();
                }
            } catch (Throwable ignored) {
                // Some servers may not fully support DamageSource.
            }
        }

        // Projectiles -> shooter
        if (damager instanceof Projectile proj) {
            // The projectile kind comes from the damager itself. It is read from the DamageSource
            // direct entity only when the damager is not a projectile.
            ProjectileSource src = proj.getShooter();
            if (src instanceof Entity) out.killer = (Entity) src;
            out.projectileType = ProjectileType.fromProjectile(proj);
        } else if (sourceDirect instanceof Projectile directProjectile) {
            out.projectileType = ProjectileType.fromProjectile(directProjectile);
        }

        // Prefer causing entity from DamageSource when no usable killer is known yet.
        if ((out.killer == null || out.killer instanceof Projectile) && sourceCausing != null) {
            // Replaces the killer only while none is known or it is still a projectile, so a
            // shooter found above is never overwritten.
            out.killer = sourceCausing;
        }

        // Fall back to the direct entity (or its shooter).
        if ((out.killer == null || out.killer instanceof Projectile) && sourceDirect != null) {
            out.killer = sourceDirect;
            if (sourceDirect instanceof Projectile projectile) {
                try {
                    ProjectileSource src = projectile.getShooter();
                    if (src instanceof Entity entity) {
                        out.killer = entity;
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        if (out.killer == null) {
            out.killer = damager;
        }

            // Preserve projectile semantics for paths where the event keeps a ranged cause but the damager isn't Projectile.
            if (out.projectileType == ProjectileType.NONE
                && cause == EntityDamageEvent.DamageCause.PROJECTILE) {
                // A PROJECTILE cause with no recognized projectile becomes OTHER, so ranged keys
                // are still used.
                out.projectileType = ProjectileType.OTHER;
            }

            // Creepers and TNT minecarts are treated as explosions.
            if (damager instanceof Creeper) {
                // These explosion overrides come last, so they win over any projectile kind set
                // earlier.
                out.projectileType = ProjectileType.EXPLOSION;
            } else if (damager != null && damager.getType() == EntityType.TNT_MINECART) {
                out.projectileType = ProjectileType.EXPLOSION;
            }

        // Weapon name + whether custom weapon for mob keys
        if (out.killer instanceof Player) {
            // The held item counts only for melee-style hits, so an arrow kill does not name the
            // sword in the killer's hand. hasWeapon is true for any non-air held item.
            PlayerInventory inv = ((Player) out.killer).getInventory();
            ItemStack item = inv.getItemInMainHand();
            boolean useHeldWeapon = shouldUseHeldWeaponForMessage(cause, out.projectileType);
            out.hasWeapon = useHeldWeapon && item != null && item.getType() != Material.AIR;
            out.weaponName = useHeldWeapon ? Text.itemName(item, "") : "";
        } else if (out.killer instanceof LivingEntity) {
            // A mob's weapon counts as custom only for held-weapon hits. With
            // showCustomDeathMsgOnAllWeapons any non-air item qualifies, otherwise the item must
            // carry a custom name.
            LivingEntity le = (LivingEntity) out.killer;
            EntityEquipment eq = le.getEquipment();
            ItemStack item = (eq == null) ? null : eq.getItemInMainHand();

            boolean useHeldWeapon = shouldUseHeldWeaponForMessage(cause, out.projectileType);
            boolean named = Text.isCustomNamed(item);
            out.mobHasCustomWeapon = useHeldWeapon
                    && (settings.showCustomDeathMsgOnAllWeapons ? Text.isNonAir(item) : named);

            out.weaponName = useHeldWeapon ? Text.itemName(item, "") : "";
        }

        // Distance
        out.distance = 0;
        if (out.killer instanceof Player && damager != null) {
            if (damager.getWorld() != null) {
            }
        }

        return out;
    }

    /**
     * Melee and sweep causes always use the held item. A null cause uses it only when no
     * projectile kind was found. All other causes, including PROJECTILE and explosions, return
     * false.
     */
    private boolean shouldUseHeldWeaponForMessage(EntityDamageEvent.DamageCause cause,
                                                  ProjectileType projectileType) {
        if (cause == EntityDamageEvent.DamageCause.ENTITY_ATTACK
                || cause == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) {
            return true;
        }

        // Without a known cause, only non-projectile hits count as held-weapon hits.
        if (projectileType == ProjectileType.NONE && cause == null) {
            return true;
        }
        return false;
    }

    /**
     * Returns whole blocks rounded to nearest: a gap of 12.6 blocks gives 13. Any null, a
     * different world or an exception gives 0.
     */
    private static int computeDistance(Player victim, Entity killer) {
        if (victim == null || killer == null) return 0;
        try {
            if (victim.getWorld() == null || killer.getWorld() == null) return 0;
            if (!victim.getWorld().equals(killer.getWorld())) return 0;
            Location a = victim.getLocation();
            Location b = killer.getLocation();
            if (a == null || b == null) return 0;
            return (int) Math.round(a.distance(b));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    // ---------- Types ----------

    private static final class Context {
        /**
         * The victim is always set by build. Every other field stays null or zero until a branch
         * fills it, and applyPlaceholders treats null as empty or default text.
         */
        Player victim;
        Entity killerEntity;
        String killerName;
        String weaponName;
        /**
         * Weapon id, type and lore are set only by applyDuckshotHit. They feed the
         * %weapon_id%-style tokens and the hover text.
         */
        String weaponId;
        String weaponType;
        String weaponLore;

        String vehicleTypeId;
        String vehicleName;

        String worldName;
        String biomeName;

        /**
         * Block coordinates of the death location, filled before any branch runs.
         */
        int x, y, z;
        int distance;

        EntityDamageEvent.DamageCause cause;
    }

    /**
     * Pairs a chosen template with the key reported in the result. Null inputs become "", so
     * callers can test isEmpty without a null check.
     */
    private static final class TemplatePick {
        final String key;
        final String template;

        TemplatePick(String key, String template) {
            this.key = key == null ? "" : key;
            this.template = template == null ? "" : template;
        }
    }

    /**
     * Output of resolveDamager. weaponName defaults to "" and projectileType to NONE, so a killer
     * that is neither a player nor a mob still leaves usable values.
     */
    private static final class ResolvedDamager {
        Entity originalDamager;
        Entity killer;
        String weaponName = "";
        int distance = 0;
        boolean hasWeapon = false;
        boolean mobHasCustomWeapon = false;
        ProjectileType projectileType = ProjectileType.NONE;
    }

    /**
     * Damage kinds used to choose message keys. NONE means melee or unknown, and EXPLOSION is set
     * only for creepers, TNT minecarts and inferred explosive hits, never from a projectile
     * itself.
     */
    private enum ProjectileType {
        NONE,
        ARROW,
        TRIDENT,
        FIREBALL,
        SNOWBALL,
        OTHER,
        EXPLOSION;

        boolean isExplosion() {
            return this == EXPLOSION;
        }

        /**
         * Eggs and ender pearls share the SNOWBALL kind. Small, dragon and wither-skull
         * projectiles share FIREBALL. A null projectile and any unlisted type give OTHER.
         */
        static ProjectileType fromProjectile(Projectile proj) {
            if (proj == null) return OTHER;

            if (proj instanceof Arrow) return ARROW;
            if (proj instanceof Trident) return TRIDENT;

            if (proj instanceof Fireball || proj instanceof SmallFireball
                    || proj instanceof DragonFireball || proj instanceof WitherSkull) {
                return FIREBALL;
            }

            if (proj instanceof Snowball || proj instanceof Egg || proj instanceof EnderPearl) {
                return SNOWBALL;
            }

            return OTHER;
        }
    }
}

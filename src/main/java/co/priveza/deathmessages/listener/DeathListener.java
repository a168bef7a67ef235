/*
 * Produces and delivers the final message for each player death. onDeath builds a message with the
 * builder, falling back to a colored "died" line on any failure. It swaps in the event's existing
 * death message when that one is more specific, then publishes the result to the feed service.
 * Next it applies the delivery mode by setting or clearing the event message and/or sending rich
 * chat to players chosen by the broadcast scope, optionally after a tick delay. It ends by
 * clearing the victim's tracker entry, so attacker data recorded by the damage listener is used
 * once per death. Hover target and text travel with the result into the rich message; plain
 * sendMessage is used if rich sending fails.
 */
package co.priveza.deathmessages.listener;

import co.priveza.deathmessages.feed.DeathFeedService;
import co.priveza.deathmessages.model.BroadcastMode;
import co.priveza.deathmessages.model.DeathMessageResult;
import co.priveza.deathmessages.model.DeliveryMode;
import co.priveza.deathmessages.service.DeathMessageBuilder;
import co.priveza.deathmessages.service.LastAttackerTracker;
import co.priveza.deathmessages.service.Settings;
import co.priveza.deathmessages.util.Text;
import co.priveza.deathplus.util.Chat;
import co.priveza.deathplus.util.RichPrefix;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

public final class DeathListener implements Listener {

    /**
     * Victim metadata keys read only when the built result lacks hover target or text.
     */
    private static final String FCORE_DEATH_HOVER_TARGET_METADATA = "fcore_death_hover_target";
    private static final String FCORE_DEATH_HOVER_TEXT_METADATA = "fcore_death_hover_text";

    private final JavaPlugin plugin;
    private final Settings settings;
    private final DeathMessageBuilder builder;
    private final LastAttackerTracker tracker;
    private final DeathFeedService feedService;

    public DeathListener(JavaPlugin plugin, Settings settings, DeathMessageBuilder builder, LastAttackerTracker tracker, DeathFeedService feedService) {
        this.plugin = plugin;
        this.settings = settings;
        this.builder = builder;
        this.tracker = tracker;
        this.feedService = feedService;
    }

    /**
     * Runs at MONITOR, after other handlers have had their chance to set the death message that is
     * read as existingMessage.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e) {
        if (!settings.enabled) {
            return;
        }

        Player victim = e.getEntity();
        // A cloned copy fixes the death spot for the feed and for a delayed chat send.
        Location deathLoc = victim.getLocation() == null ? null : victim.getLocation().clone();

        DeathMessageResult result;
        try {
            result = builder.build(e);
        } catch (Throwable t) {
            String fallback = Text.color("&7" + victim.getName() + " died");
            result = new DeathMessageResult(fallback, "error");
            plugin.getLogger().log(Level.SEVERE, "Failed to build death message for " + victim.getName(), t);
        }

        String existingMessage = e.getDeathMessage();
        // For example, another plugin's "Alex was slain by Bob" replaces a built result keyed
        // "unknown" or reading "Alex died".
        if (shouldPreferExistingMessage(victim, result, existingMessage)) {
            result = buildEventFallbackResult(victim, existingMessage, result);
        }

        String message = result.getMessage();
        String chosenKey = result.getChosenKey();
        String hoverTargetText = result.getHoverTargetText();
        String hoverText = result.getHoverText();

        if (feedService != null) {
            // The feed gets the result after any fallback swap, so feed and chat show the same
            // message.
            feedService.publish(e, deathLoc, result, settings);
        }

        DeliveryMode delivery = settings.deliveryMode;
        boolean deliverChat = (delivery == DeliveryMode.CHAT || delivery == DeliveryMode.BOTH);
        boolean deliverEvent = (delivery == DeliveryMode.EVENT || delivery == DeliveryMode.BOTH);

        if (deliverEvent) {
            // Only modify the death message in EVENT or BOTH modes
            e.setDeathMessage(message);
        } else if (settings.suppressEventDeathMessage) {
            // Clearing applies only in chat-only mode, so the vanilla broadcast does not duplicate
            // the chat delivery.
            e.setDeathMessage(null);
        }

        if (deliverChat) {
            // The lambda captures the message and hover strings now. With a delay of 0 or less it
            // runs at once, inside the event.
            Runnable sendTask = () -> sendToScope(deathLoc, message, hoverTargetText, hoverText);
            if (settings.sendDelayTicks <= 0) {
                sendTask.run();
            } else {
                Bukkit.getScheduler().runTaskLater(plugin, sendTask, settings.sendDelayTicks);
            }
        }

        if (settings.debug) {
            String cause = "null";
            String damagerType = "none";
            String directType = "none";
            String causingType = "none";
            // Debug-only diagnostics from the victim's last damage cause. Values stay "none" when
            // there is no entity damage or the damage-source calls throw.
            EntityDamageEvent lastDamage = victim.getLastDamageCause();
            if (lastDamage != null) {
                cause = lastDamage.getCause() == null ? "null" : lastDamage.getCause().name();
                if (lastDamage instanceof EntityDamageByEntityEvent byEntity) {
                    Entity damager = byEntity.getDamager();
                    damagerType = damager == null ? "null" : damager.getType().name();
                    try {
                        DamageSource src = byEntity.getDamageSource();
                        if (src != null) {
                            Entity direct = src.getDirectEntity();
                            Entity causing = src.getCausingEntity();
                            directType = direct == null ? "null" : direct.getType().name();
                            causingType = causing == null ? "null" : causing.getType().name();
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }

            plugin.getLogger().info("[DeathMessages] victim=" + victim.getName()
                + " key=" + chosenKey
                + " cause=" + cause
                + " damager=" + damagerType
                + " direct=" + directType
                + " causing=" + causingType
                + " delivery=" + delivery
                + " broadcast=" + settings.broadcastMode
                + " delayTicks=" + settings.sendDelayTicks
                + " msg=\"" + Text.stripColor(message) + "\"");
        }

        // Clearing after scheduling is harmless, because the delayed task uses only captured
        // strings.
        tracker.clear(victim.getUniqueId());
    }

    /**
     * True only when the event message is non-blank and not generic, and the built result is
     * missing, keyed "unknown" or "error", or itself generic.
     */
    private boolean shouldPreferExistingMessage(Player victim, DeathMessageResult result, String existingMessage) {
        if (victim == null || existingMessage == null || existingMessage.trim().isEmpty()) {
            return false;
        }

        if (isGenericDeathMessage(victim, existingMessage)) {
            return false;
        }

        if (result == null) {
            return true;
        }

        if ("unknown".equalsIgnoreCase(result.getChosenKey()) || "error".equalsIgnoreCase(result.getChosenKey())) {
            return true;
        }

        return isGenericDeathMessage(victim, result.getMessage());
    }

    private DeathMessageResult buildEventFallbackResult(Player victim, String existingMessage, DeathMessageResult builtResult) {
        String prefix = Chat.prefix(null);
        String fallbackMessage = existingMessage == null ? "" : existingMessage;
        String stripped = Text.stripColor(fallbackMessage);
        if (stripped == null) {
            stripped = "";
        }

        // The prefix is added unless the stripped message already contains ☠, so an already
        // prefixed message is not prefixed twice.
        if (!stripped.contains("☠")) {
            fallbackMessage = prefix + fallbackMessage;
        }

        String hoverTarget = builtResult == null ? "" : builtResult.getHoverTargetText();
        String hoverText = builtResult == null ? "" : builtResult.getHoverText();
        // Target and text are replaced together, even if one was present, so both come from the
        // same source; each is the first non-blank metadata value or "".
        if (hoverTarget == null || hoverTarget.isBlank() || hoverText == null || hoverText.isBlank()) {
            hoverTarget = firstMetadataValue(victim, FCORE_DEATH_HOVER_TARGET_METADATA);
            hoverText = firstMetadataValue(victim, FCORE_DEATH_HOVER_TEXT_METADATA);
        }

        // Feed fields are carried over from the built result, so the feed keeps its source and
        // weapon details under the "event-fallback" key.
        return new DeathMessageResult(
            fallbackMessage,
            "event-fallback",
            hoverTarget,
            hoverText,
            builtResult == null ? "" : builtResult.getFeedSourceName(),
            builtResult == null ? "" : builtResult.getFeedWeaponId(),
            builtResult == null ? "" : builtResult.getFeedWeaponName(),
            builtResult == null ? "" : builtResult.getFeedCause()
        );
    }

    /**
     * Returns the first non-blank value in metadata order, or "" when there is none or the lookup
     * throws.
     */
    private String firstMetadataValue(Player victim, String key) {
        if (victim == null || key == null || key.isBlank()) {
            return "";
        }

        try {
            for (MetadataValue value : victim.getMetadata(key)) {
                if (value == null) {
                    continue;
                }
                String text = value.asString();
                if (text != null && !text.isBlank()) {
                    return text;
                }
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Blank counts as generic. After colors are stripped and case is ignored, "Alex died" and "[☠]
     * Alex died" match. So does any message ending in "alex died" that lacks " by ", " using " and
     * " because of ".
     */
    private boolean isGenericDeathMessage(Player victim, String message) {
        if (victim == null || message == null || message.trim().isEmpty()) {
            return true;
        }

        String stripped = Text.stripColor(message).trim();
        if (stripped.isEmpty()) {
            return true;
        }

        String victimName = Text.stripColor(victim.getName()).trim();
        String lower = stripped.toLowerCase();
        String victimLower = victimName.toLowerCase();

        return lower.equals(victimLower + " died")
            || lower.equals("[☠] " + victimLower + " died")
            || (lower.endsWith(victimLower + " died")
                && !lower.contains(" by ")
                && !lower.contains(" using ")
                && !lower.contains(" because of "));
    }

    /**
     * An unknown death world falls back to all online players in every mode except GLOBAL, which
     * sends to them anyway.
     */
    private void sendToScope(Location deathLoc, String message, String hoverTargetText, String hoverText) {
        if (message == null || message.trim().isEmpty()) {
            return;
        }

        BroadcastMode mode = settings.broadcastMode;

        if (mode == BroadcastMode.GLOBAL) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                sendRich(p, message, hoverTargetText, hoverText);
            }
            return;
        }

        if (deathLoc == null || deathLoc.getWorld() == null) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                sendRich(p, message, hoverTargetText, hoverText);
            }
            return;
        }

        if (mode == BroadcastMode.WORLD) {
            for (Player p : deathLoc.getWorld().getPlayers()) {
                sendRich(p, message, hoverTargetText, hoverText);
            }
            return;
        }

        // radius mode
        int r = settings.radiusBlocks;
        // Squaring in double avoids int overflow: r = 50000 gives 2.5e9, which exceeds the int
        // maximum. With r = 50, a player 40 blocks away (1600 ≤ 2500) receives the message.
        double r2 = (r <= 0) ? 0 : (double) r * (double) r;

        for (Player p : deathLoc.getWorld().getPlayers()) {
            // A radius of zero or less sends to every player in the death world.
            if (r <= 0) {
                sendRich(p, message, hoverTargetText, hoverText);
                continue;
            }
            if (p.getLocation().distanceSquared(deathLoc) <= r2) {
                sendRich(p, message, hoverTargetText, hoverText);
            }
        }
    }

    /**
     * Any failure while decorating or sending the rich message falls back to the legacy string
     * without hover.
     */
    private void sendRich(Player player, String legacyMessage, String hoverTargetText, String hoverText) {
        if (player == null) {
            return;
        }
        try {
            player.spigot().sendMessage(
                RichPrefix.decorateMessage(legacyMessage, plugin, hoverTargetText, hoverText)
            );
        } catch (Throwable ignored) {
            player.sendMessage(legacyMessage);
        }
    }
}

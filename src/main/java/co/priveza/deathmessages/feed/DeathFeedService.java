/*
 * Keeps a short, expiring list of recent deaths for each viewing player and serves those entries
 * to placeholders. publish builds one DeathFeedEntry from a death result, picks the viewers who
 * should see it (optionally mirroring the broadcast scope) and pushes the entry to the front of
 * each viewer's deque. getEntry reads one slot after pruning expired entries. The map is
 * concurrent, and every read or write of a deque holds that deque's own lock, because ArrayDeque
 * has no thread safety of its own.
 */
package co.priveza.deathmessages.feed;

import co.priveza.deathmessages.model.BroadcastMode;
import co.priveza.deathmessages.model.DeathMessageResult;
import co.priveza.deathmessages.service.Settings;
import co.priveza.deathmessages.util.Text;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;

public final class DeathFeedService {
    private final Map<UUID, Deque<DeathFeedEntry>> entriesByViewer = new ConcurrentHashMap<>();
    private volatile boolean enabled = true;
    private volatile int maxEntries = 5;

    public void configure(Settings settings) {
        // Disabling also drops every stored entry, so nothing stale reappears when the feed is
        // switched back on.
        if (settings == null || !settings.mythicHudFeedEnabled) {
            this.enabled = false;
            clear();
            return;
        }
        this.enabled = true;
        // Clamped to 1..5, so 8 becomes 5 and 0 becomes 1, matching the five slots the
        // placeholders accept.
        this.maxEntries = Math.max(1, Math.min(5, settings.mythicHudFeedMaxEntries));
    }

    public void clear() {
        entriesByViewer.clear();
    }

    public void publish(PlayerDeathEvent event, Location deathLoc, DeathMessageResult result, Settings settings) {
        if (event == null || result == null || settings == null || !settings.mythicHudFeedEnabled) {
            return;
        }

        Player victim = event.getEntity();
        if (victim == null) {
            return;
        }

        // Cause and icon come from the same four values, but the icon can belong to a matched
        // weapon rather than to the cause.
        String cause = DeathFeedIconRegistry.causeFor(
                result.getFeedWeaponId(),
                result.getFeedWeaponName(),
                result.getChosenKey(),
                result.getFeedCause());
        String icon = DeathFeedIconRegistry.iconFor(
                result.getFeedWeaponId(),
                result.getFeedWeaponName(),
                result.getChosenKey(),
                result.getFeedCause());

        String victimName = cleanName(settings.useDisplayNames ? victim.getDisplayName() : victim.getName(), victim.getName());
        String source = cleanName(result.getFeedSourceName(), "");
        // With no source name, the cause label stands in, for example "Drowned" for a drowning.
        if (source.isBlank()) {
            source = DeathFeedIconRegistry.labelForCause(cause);
        }

        long now = System.currentTimeMillis();
        // A timeout below 1 becomes 1 second. For example, 6 seconds gives now + 6000 ms, and
        // multiplying by 1000L keeps the arithmetic in long.
        long expires = now + Math.max(1, settings.mythicHudFeedTimeoutSeconds) * 1000L;
        DeathFeedEntry entry = new DeathFeedEntry(
                now,
                expires,
                source,
                victimName,
                icon,
                cleanMessage(result.getMessage()),
                cause,
                cleanValue(result.getFeedWeaponId(), 48),
                cleanValue(result.getFeedWeaponName(), 48));

        // One entry object goes to all viewers, which works because DeathFeedEntry has no setters.
        for (Player viewer : recipients(deathLoc, settings)) {
            addEntry(viewer, entry, settings.mythicHudFeedMaxEntries);
        }
    }

    /**
     * Slot 1 is the newest entry, since addEntry pushes to the front. A disabled feed, a slot of
     * zero or less, or a slot past the deque size gives null.
     */
    public DeathFeedEntry getEntry(Player viewer, int slot) {
        if (!enabled || viewer == null || slot <= 0) {
            return null;
        }
        Deque<DeathFeedEntry> entries = entriesByViewer.get(viewer.getUniqueId());
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        synchronized (entries) {
            prune(entries, System.currentTimeMillis());
            if (entries.isEmpty()) {
                return null;
            }
            int index = 1;
            for (DeathFeedEntry entry : entries) {
                if (index == slot) {
                    return entry;
                }
                index++;
            }
        }
        return null;
    }

    private void addEntry(Player viewer, DeathFeedEntry entry, int configuredMaxEntries) {
        if (viewer == null || entry == null) {
            return;
        }
        int limit = Math.max(1, Math.min(5, configuredMaxEntries));
        // computeIfAbsent creates at most one deque per viewer, even when two deaths are published
        // at once.
        Deque<DeathFeedEntry> entries = entriesByViewer.computeIfAbsent(viewer.getUniqueId(), key -> new ArrayDeque<>());
        synchronized (entries) {
            // Pruning before adding lets expired entries give up their places before the size cap
            // trims the oldest from the tail.
            prune(entries, System.currentTimeMillis());
            entries.addFirst(entry);
            while (entries.size() > limit) {
                entries.removeLast();
            }
        }
    }

    private void prune(Deque<DeathFeedEntry> entries, long now) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        entries.removeIf(entry -> entry == null || entry.isExpired(now));
    }

    private Collection<Player> recipients(Location deathLoc, Settings settings) {
        List<Player> recipients = new ArrayList<>();
        // Without mirroring, or in GLOBAL mode, every online player receives the entry.
        if (settings == null || !settings.mythicHudFeedMirrorBroadcastScope || settings.broadcastMode == BroadcastMode.GLOBAL) {
            recipients.addAll(Bukkit.getOnlinePlayers());
            return recipients;
        }

        // When the death location has no world, the entry goes to all online players rather than
        // to nobody.
        if (deathLoc == null || deathLoc.getWorld() == null) {
            recipients.addAll(Bukkit.getOnlinePlayers());
            return recipients;
        }

        if (settings.broadcastMode == BroadcastMode.WORLD) {
            recipients.addAll(deathLoc.getWorld().getPlayers());
            return recipients;
        }

        int radius = settings.radiusBlocks;
        // Comparing squared distances avoids a square root; a radius of 30 gives 900.0. A radius
        // of 0 or less includes the whole world.
        double radiusSquared = radius <= 0 ? 0.0D : (double) radius * (double) radius;
        for (Player player : deathLoc.getWorld().getPlayers()) {
            if (radius <= 0) {
                recipients.add(player);
                continue;
            }
            // A player whose distance throws is left out, and the loop goes on with the others.
            try {
                if (player.getLocation().distanceSquared(deathLoc) <= radiusSquared) {
                    recipients.add(player);
                }
            } catch (Throwable ignored) {
            }
        }
        return recipients;
    }

    private String cleanMessage(String message) {
        String out = Text.stripColor(message);
        // Removes the skull marker, then a leading bracketed prefix up to the first "]". For
        // example, "[Deaths] a player fell" becomes "a player fell". The result is capped at 96
        // characters.
        out = out.replace("[☠]", "").trim();
        if (out.startsWith("[") && out.contains("]")) {
            out = out.substring(out.indexOf(']') + 1).trim();
        }
        return cleanValue(out, 96);
    }

    /**
     * Names are cut to 28 characters, and the fallback is used only when the cleaned value is
     * blank.
     */
    private String cleanName(String value, String fallback) {
        String out = cleanValue(value, 28);
        if (out.isBlank()) {
            out = cleanValue(fallback, 28);
        }
        return out;
    }

    /**
     * Line breaks become spaces and runs of spaces shrink to one before truncation, so the limit
     * applies to the collapsed text. A maxLength of 0 or less disables truncation.
     */
    private String cleanValue(String value, int maxLength) {
        String out = Text.stripColor(value);
        out = out.replace('\n', ' ').replace('\r', ' ').trim();
        while (out.contains("  ")) {
            out = out.replace("  ", " ");
        }
        if (maxLength > 0 && out.length() > maxLength) {
            return out.substring(0, maxLength);
        }
        return out;
    }
}

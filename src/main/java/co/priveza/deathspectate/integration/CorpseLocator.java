/*
 * Finds the armor stand nearest a point that counts as a corpse marker, judged by a scoreboard
 * tag, by a byte flag in its persistent data container, or by either. The fields start disabled
 * with mode OFF, so reload() must run before any lookup can return a result. findNearestCorpse
 * gathers the armor stands in a box around the point, filters them through isCorpse, and returns
 * the one with the smallest squared distance. The data-container path tries the configured key,
 * then a fixed list of keys, then any key in the container whose namespace and name match a marker
 * pattern. A flag counts only when it holds the byte 1.
 */
package co.priveza.deathspectate.integration;

import co.priveza.deathspectate.DeathSpectateModule;
import co.priveza.deathspectate.util.Text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Corpse integration via ArmorStands.
 *
 * Supports:
 * - Scoreboard tags
 * - NamespacedKey string via PDC (e.g. deadbody:is_corpse, corpses:is_corpse)
 */
public final class CorpseLocator {

    /**
     * AUTO accepts either the tag or a data-container flag; OFF, or any unrecognised mode string,
     * makes every lookup return empty.
     */
    public enum Mode { AUTO, SCOREBOARD_TAG, PDC_KEY, OFF }

    private final DeathSpectateModule module;

    private boolean enabled = false;
    private Mode mode = Mode.OFF;

    private String scoreboardTag = "deathplus_corpse";
    private String pdcKeyString = "deadbody:is_corpse";
    private NamespacedKey pdcKey = null;
    /**
     * Rebuilt on each reload and empty until then.
     */
    private NamespacedKey[] knownCorpsePdcKeys = new NamespacedKey[0];

    /**
     * Half-size of the search box on each axis; findNearestCorpse raises it to at least 0.1.
     */
    private double searchRadius = 2.8;
    /**
     * Only stored and handed out by getRetryTicks; nothing in this class reads it.
     */
    private int retryTicks = 20;

    public CorpseLocator(DeathSpectateModule module) { this.module = module; }

    public void reload() {
        enabled = module.getConfig().getBoolean("corpseIntegration.enabled", false);
        mode = parseMode(module.getConfig().getString("corpseIntegration.mode", "AUTO"));

        scoreboardTag = module.getConfig().getString("corpseIntegration.scoreboardTag", "deathplus_corpse");
        pdcKeyString = module.getConfig().getString("corpseIntegration.pdcKey", "deadbody:is_corpse");

        searchRadius = module.getConfig().getDouble("corpseIntegration.searchRadius", 2.8);
        retryTicks = module.getConfig().getInt("corpseIntegration.retryTicks", 20);

        // Cleared first so that switching to SCOREBOARD_TAG or disabling the integration drops a
        // key left over from an earlier reload.
        pdcKey = null;
        knownCorpsePdcKeys = buildKnownCorpsePdcKeys();
        if (enabled && (mode == Mode.PDC_KEY || mode == Mode.AUTO)) {
            pdcKey = parseNamespacedKey(pdcKeyString);
            // The four fixed keys are well-formed, so the fallback list normally has entries; this
            // disable branch runs only if none of them parse, and an invalid pdcKey otherwise
            // leaves the integration on with only the fixed keys.
            if (mode == Mode.PDC_KEY && pdcKey == null && knownCorpsePdcKeys.length == 0) {
                module.owningPlugin().getLogger().warning("[CorpseLocator] Invalid corpseIntegration.pdcKey='" + pdcKeyString + "'. Disabling corpse integration.");
                enabled = false;
                mode = Mode.OFF;
            }
        }
    }

    public int getRetryTicks() { return retryTicks; }

    public Optional<ArmorStand> findNearestCorpse(World world, Location near) {
        if (!enabled || mode == Mode.OFF) return Optional.empty();
        if (world == null || near == null) return Optional.empty();

        final double r = Math.max(0.1, searchRadius);
        // getNearbyEntities takes half-extents, so the search covers a box 2r wide rather than a
        // sphere; with the default 2.8, a stand at a corner about 4.85 blocks away still
        // qualifies.
        Collection<Entity> ents = world.getNearbyEntities(near, r, r, r);

        // Squared distance ranks stands in the same order as true distance and avoids a square
        // root per stand.
        return ents.stream()
                .filter(e -> e instanceof ArmorStand)
                .map(e -> (ArmorStand) e)
                .filter(this::isCorpse)
                .min(Comparator.comparingDouble(as -> as.getLocation().distanceSquared(near)));
    }

    private boolean isCorpse(ArmorStand as) {
        // A removed or unloaded stand never counts.
        if (as == null || !as.isValid()) return false;

        switch (mode) {
            case SCOREBOARD_TAG:
                // The stand's tag must match the configured tag exactly, including case.
                return as.getScoreboardTags().contains(scoreboardTag);

            case PDC_KEY:
                return hasCorpsePdcFlag(as.getPersistentDataContainer());

            // Unlike SCOREBOARD_TAG mode, a blank tag here is skipped, so the lookup relies on the
            // data-container flag alone.
            case AUTO:
                // 1) Tag check first (cheap)
                if (scoreboardTag != null && !scoreboardTag.isBlank() && as.getScoreboardTags().contains(scoreboardTag)) return true;

                // 2) PDC check by configured key first; then known compatible fallback keys, then any marker-looking key.
                return hasCorpsePdcFlag(as.getPersistentDataContainer());

            case OFF:
            default:
                return false;
        }
    }

    private Mode parseMode(String raw) {
        if (raw == null) return Mode.OFF;
        // Matching ignores case and surrounding spaces, so " auto " gives AUTO; an unknown value
        // gives OFF rather than failing the reload.
        String cleaned = raw.trim().toUpperCase(Locale.ROOT);
        try { return Mode.valueOf(cleaned); } catch (IllegalArgumentException ignored) { return Mode.OFF; }
    }

    /**
     * Checks byte-flag presence for the configured key, the known keys and any key
     * present in the container that looks like a corpse marker.
     */
    private boolean hasCorpsePdcFlag(PersistentDataContainer pdc) {
        // Any hit in the three passes returns true, so their order only decides how early the
        // method returns.
        if (pdc == null) return false;
        if (pdcKey != null && hasByteFlag(pdc, pdcKey)) return true;
        for (NamespacedKey key : knownCorpsePdcKeys) {
            if (key == null) continue;
            if (hasByteFlag(pdc, key)) return true;
        }
        // Scans every key the stand carries, so a key such as deadbody:is-corpse matches even
        // though it is not in the fixed list.
        for (NamespacedKey key : pdc.getKeys()) {
            if (!isKnownCorpseMarkerKey(key)) continue;
            if (hasByteFlag(pdc, key)) return true;
        }
        return false;
    }

    /**
     * Checks whether PDC contains byte flag value 1 for the key.
     */
    private boolean hasByteFlag(PersistentDataContainer pdc, NamespacedKey key) {
        if (pdc == null || key == null) return false;
        // get() throws for a key holding another type, so that is checked first.
        if (!pdc.has(key, PersistentDataType.BYTE)) return false;
        Byte val = pdc.get(key, PersistentDataType.BYTE);
        // Only exactly 1 counts; a stored 0 or any other byte means "not a corpse".
        return val != null && val == (byte) 1;
    }

    /**
     * Accepts any namespaced key that looks like a corpse marker:
     * a known corpse namespace and a key equal to "iscorpse" once dashes and underscores are removed.
     */
    private boolean isKnownCorpseMarkerKey(NamespacedKey key) {
        if (key == null) return false;
        String ns = key.getNamespace() == null ? "" : key.getNamespace().toLowerCase(Locale.ROOT);
        if (!ns.equals("deadbody") && !ns.equals("corpses")) return false;

        String marker = key.getKey() == null ? "" : key.getKey().toLowerCase(Locale.ROOT);
        // Stripping separators makes is_corpse, is-corpse and iscorpse all reduce to the same
        // marker.
        marker = marker.replace("-", "").replace("_", "");
        return marker.equals("iscorpse");
    }

    /**
     * Known compatible PDC keys from common corpse plugins.
     */
    private NamespacedKey[] buildKnownCorpsePdcKeys() {
        // Each of these keys also passes isKnownCorpseMarkerKey, so the direct lookups find
        // nothing the container scan would miss; they only let a match return before that scan.
        String[] rawKeys = new String[] {
                "deadbody:is_corpse",
                "deadbody:iscorpse",
                "corpses:is_corpse",
                "corpses:iscorpse"
        };
        java.util.ArrayList<NamespacedKey> out = new java.util.ArrayList<>(rawKeys.length);
        for (String raw : rawKeys) {
            NamespacedKey parsed = parseNamespacedKey(raw);
            // Entries that fail to parse are left out rather than stored as null.
            if (parsed != null) out.add(parsed);
        }
        return out.toArray(new NamespacedKey[0]);
    }

    /**
     * Parses a flexible key string into a NamespacedKey.
     *
     * Supported forms:
     * - namespace:key
     * - namespace:key with case-normalized namespace
     * - single token key (defaults to plugin namespace)
     */
    private NamespacedKey parseNamespacedKey(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;

        if (s.contains(":")) {
            // The limit of 2 keeps any later colons in the key part, e.g. "a:b:c" gives namespace
            // "a" and key "b:c".
            String[] parts = s.split(":", 2);
            // The namespace is lowercased up front, so "DeadBody:is_corpse" is tried as
            // deadbody:is_corpse.
            String namespace = parts[0].trim().toLowerCase(Locale.ROOT);
            String keyPartRaw = parts.length > 1 ? parts[1].trim() : "";
            if (namespace.isEmpty() || keyPartRaw.isEmpty()) return null;

            NamespacedKey fromString = safeFromString(namespace + ":" + keyPartRaw);
            if (fromString != null) return fromString;

            // Some configs may use mixed-case keys; fallback to lowercase key path.
            fromString = safeFromString(namespace + ":" + keyPartRaw.toLowerCase(Locale.ROOT));
            // Second try with a lowercased key part: "deadbody:Is_Corpse" can fail the first
            // attempt and succeed here as deadbody:is_corpse.
            if (fromString != null) return fromString;

            return null;
        }

        try {
            // A bare token such as "Corpse" becomes the lowercased key "corpse" in the owning
            // plugin's namespace.
            return new NamespacedKey(module.owningPlugin(), s.toLowerCase(Locale.ROOT));
        } catch (Throwable t) {
            // The failure is logged only when general.debug is on, with color codes stripped from
            // the text.
            if (module.getConfig().getBoolean("general.debug", false)) {
                module.owningPlugin().getLogger().warning("[CorpseLocator] Could not parse NamespacedKey: " + Text.stripColor(s));
            }
            return null;
        }
    }

    /**
     * Catching Throwable turns any parse failure into null, which callers treat as "no key".
     */
    private NamespacedKey safeFromString(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return NamespacedKey.fromString(raw);
        } catch (Throwable ignored) {
            // Never fail config reload due key parsing.
            return null;
        }
    }
}

/*
 * Immutable snapshot of one death shown in a viewer's feed, holding its timestamps and the text
 * fields that placeholders read. The constructor turns every null string into an empty one, so no
 * getter returns null and callers can use isEmpty or equals directly.
 */
package co.priveza.deathmessages.feed;

public final class DeathFeedEntry {
    private final long createdMillis;
    private final long expiresMillis;
    private final String source;
    private final String victim;
    private final String icon;
    private final String message;
    private final String cause;
    private final String weaponId;
    private final String weaponName;

    public DeathFeedEntry(long createdMillis, long expiresMillis, String source, String victim, String icon,
                          String message, String cause, String weaponId, String weaponName) {
        this.createdMillis = createdMillis;
        this.expiresMillis = expiresMillis;
        this.source = source == null ? "" : source;
        this.victim = victim == null ? "" : victim;
        this.icon = icon == null ? "" : icon;
        this.message = message == null ? "" : message;
        this.cause = cause == null ? "" : cause;
        this.weaponId = weaponId == null ? "" : weaponId;
        this.weaponName = weaponName == null ? "" : weaponName;
    }

    public long getCreatedMillis() { return createdMillis; }
    public long getExpiresMillis() { return expiresMillis; }
    public String getSource() { return source; }
    public String getVictim() { return victim; }
    public String getIcon() { return icon; }
    public String getMessage() { return message; }
    public String getCause() { return cause; }
    public String getWeaponId() { return weaponId; }
    public String getWeaponName() { return weaponName; }

    /**
     * An entry whose expiry equals the current time already counts as expired, so a timeout of
     * 1000 ms ends exactly at the creation time plus 1000.
     */
    public boolean isExpired(long nowMillis) {
        return expiresMillis <= nowMillis;
    }
}

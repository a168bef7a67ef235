package org.bukkit.potion;

/** Stand-in for the host API: an effect of a type, for a duration in ticks, at an amplifier (0 = level I). */
public final class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    /**
     * Unlike Bukkit, only the type has a getter here: duration, amplifier and the flags show only
     * in toString().
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this(type, duration, amplifier, ambient, particles, particles);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
            boolean icon) {
        if (type == null) throw new IllegalArgumentException("effect type cannot be null");
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffectType getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : "")
                + (particles ? "" : " (no particles)") + (icon ? "" : " (no icon)");
    }
}

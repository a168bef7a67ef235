package standin.world;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

import standin.Out;

/**
 * Stand-in server: a boss bar. Showing it and changing its title are printed per player; progress
 * changes (every tick during a cinematic) only when Out.verbose is on.
 */
public final class StandInBossBar implements BossBar {
    private final BarColor color;
    private final BarStyle style;
    private final Set<Player> players = new LinkedHashSet<>();
    private String title;
    private double progress = 1.0;

    public StandInBossBar(String title, BarColor color, BarStyle style) {
        this.title = title == null ? "" : title;
        this.color = color;
        this.style = style;
    }

    public BarColor getColor() {
        return color;
    }

    public BarStyle getStyle() {
        return style;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        String next = title == null ? "" : title;
        if (next.equals(this.title)) return;
        this.title = next;
        for (Player p : players) show(p);
    }

    public double getProgress() {
        return progress;
    }

    @Override
    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        if (progress == this.progress) return;
        this.progress = progress;
        if (Out.verbose) for (Player p : players) show(p);
    }

    @Override
    public void addPlayer(Player player) {
        if (!players.add(player)) return;
        if (player instanceof StandInPlayer p) p.showBossBar(this, true);
        show(player);
    }

    public void removePlayer(Player player) {
        if (!players.remove(player)) return;
        if (player instanceof StandInPlayer p) p.showBossBar(this, false);
        Out.println("[bossbar -> " + player.getName() + "] hidden: " + Game.plain(title));
    }

    @Override
    public void removeAll() {
        for (Player p : new ArrayList<>(players)) removePlayer(p);
    }

    /**
     * A modifiable copy, so edits to it do not change the bar's players; Bukkit's server returns
     * an immutable list here.
     */
    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    private void show(Player p) {
        Out.println("[bossbar -> " + p.getName() + "] " + Game.plain(title)
                + String.format(Locale.ROOT, " (progress %.2f)", progress));
    }
}

/*
 * Caches UI options from the module config: whether to show the death title and its fade timings,
 * and bossbar and action bar toggles and texts. reload overwrites every field, using built-in
 * defaults for missing keys. Until it runs, the fields hold Java defaults.
 */
package co.priveza.deathspectate.ui;

import co.priveza.deathspectate.DeathSpectateModule;
import co.priveza.deathspectate.util.Text;

import org.bukkit.configuration.file.FileConfiguration;

public final class UISettings {

    public boolean showTitle;
    public int titleFadeInTicks;
    public int titleStayTicks;
    public int titleFadeOutTicks;

    public boolean bossbarEnabled;
    public String bossbarTitle;

    public boolean actionbarEnabled;
    public String actionbarText;

    public void reload(DeathSpectateModule module) {
        FileConfiguration cfg = module.getConfig();

        showTitle = cfg.getBoolean("ui.showTitle", true);

        titleFadeInTicks = clampTicks(cfg.getInt("ui.title.fadeInTicks", 10));
        titleStayTicks = clampTicks(cfg.getInt("ui.title.stayTicks", 80));
        titleFadeOutTicks = clampTicks(cfg.getInt("ui.title.fadeOutTicks", 20));

        bossbarEnabled = cfg.getBoolean("ui.bossbar.enabled", true);
        // Colour codes are translated once at load. The {seconds} token stays in the stored text
        // as is.
        bossbarTitle = Text.color(cfg.getString("ui.bossbar.title", "&cRespawning in &f{seconds}&c..."));

        actionbarEnabled = cfg.getBoolean("ui.actionbar.enabled", false);
        actionbarText = Text.color(cfg.getString("ui.actionbar.text", "&cRespawning in &f{seconds}&c..."));
    }

    /**
     * Limits a tick count to 0..200. For example, a configured 300 becomes 200 and -5 becomes 0.
     */
    private int clampTicks(int v) {
        if (v < 0) return 0;
        if (v > 200) return 200;
        return v;
    }
}

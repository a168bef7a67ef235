/*
 * Read-only lookups of message lists, strings and sections by path in a Bukkit FileConfiguration.
 * A null plugin or configuration is replaced with an empty YamlConfiguration, so lookups then
 * yield defaults, empty lists or null instead of throwing.
 */
package co.priveza.deathmessages.service;

import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class MessageRepository {
  private final FileConfiguration cfg;

  public MessageRepository(JavaPlugin plugin) {
    this(plugin == null ? null : plugin.getConfig());
  }

  public MessageRepository(FileConfiguration cfg) {
    this.cfg = cfg == null ? new YamlConfiguration() : cfg;
  }

  public List<String> getList(String path) {
    // A path that holds a single string or nothing yields an empty list, not a one-element list.
    if (!cfg.isList(path)) return Collections.emptyList();
    return cfg.getStringList(path);
  }

  public String getString(String path, String def) {
    return cfg.getString(path, def);
  }

  public ConfigurationSection getSection(String path) {
    return cfg.getConfigurationSection(path);
  }
}

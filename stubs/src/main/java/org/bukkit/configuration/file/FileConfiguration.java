// Stand-in for Bukkit's FileConfiguration: the top-level keys of config.yml.
package org.bukkit.configuration.file;

import java.util.*;

public class FileConfiguration {
  private final Map<String, Object> values;

  public FileConfiguration(Map<String, Object> values) {
    this.values = values;
  }

  /**
   * Dotted paths reach no nested section here, unlike Bukkit.
   */
  public boolean getBoolean(String path, boolean def) {
    return this.values.get(path) instanceof Boolean b ? b : def;
  }

  public String getString(String path, String def) {
    return Objects.toString(this.values.get(path), def);
  }
}

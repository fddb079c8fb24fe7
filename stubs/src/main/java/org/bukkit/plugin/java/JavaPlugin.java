// Stand-in for Bukkit's JavaPlugin.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.*;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
  private Server server;
  private Path dataFolder;
  private FileConfiguration config;

  // By the Server that loads the plugin.
  public final void init(Server server, Path dataFolder) {
    this.server = server;
    this.dataFolder = dataFolder;
  }

  public void onEnable() {
  }

  public void onDisable() {
  }

  public Server getServer() {
    return this.server;
  }

  public Logger getLogger() {
    return Logger.getLogger(getClass().getName());
  }

  public void saveDefaultConfig() {
    try {
      Path file = Files.createDirectories(this.dataFolder).resolve("config.yml");
      if (Files.notExists(file)) Files.copy(getClass().getResourceAsStream("/config.yml"), file);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public FileConfiguration getConfig() {
    try {
      // Reads only the file, without Bukkit's defaults from the jar's config.yml, and fails if the
      // file is missing.
      if (this.config == null) this.config = new FileConfiguration(new Yaml().load(Files.readString(this.dataFolder.resolve("config.yml"))));
      return this.config;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}

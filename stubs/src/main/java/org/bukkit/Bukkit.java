// Stand-in for Bukkit's entry point: calls go to the running stand-in Server.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public final class Bukkit {
  static Server server;

  /**
   * Bukkit returns a Messenger, PluginManager and BukkitScheduler here, not the Server.
   */
  public static Server getMessenger() {
    return server;
  }

  public static Server getPluginManager() {
    return server;
  }

  public static Server getScheduler() {
    return server;
  }

  public static Player getPlayer(UUID id) {
    return server.players.get(id);
  }

  public static void broadcastMessage(String message) {
    server.players.values().forEach(p -> p.sendMessage(message));
  }

  public static void shutdown() {
    server.shutdown();
  }
}

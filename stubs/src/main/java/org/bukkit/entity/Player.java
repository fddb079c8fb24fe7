// Stand-in for Bukkit's Player, joined at the stand-in Server's console.
package org.bukkit.entity;

import java.util.*;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

public class Player {
  private final Server server;
  private final String name;
  // "op", "noproxy" and permissions, as typed at join.
  private final List<String> flags;
  private Location location;

  public Player(Server server, String name, List<String> flags, Location location) {
    this.server = server;
    this.name = name;
    this.flags = flags;
    this.location = location;
  }

  // From the name, as the console names players.
  public static UUID uuid(String name) {
    return UUID.nameUUIDFromBytes(name.getBytes());
  }

  public UUID getUniqueId() {
    return uuid(this.name);
  }

  public String getName() {
    return this.name;
  }

  public boolean isOp() {
    return this.flags.contains("op");
  }

  public boolean hasPermission(String permission) {
    // Only join flags count; Bukkit also gives ops the permissions whose default is op.
    return this.flags.contains(permission);
  }

  public boolean isOnline() {
    return Bukkit.getPlayer(getUniqueId()) == this;
  }

  public Location getLocation() {
    return this.location;
  }

  public void teleport(Location to) {
    this.server.print(this.name + " teleported from " + this.location + " to " + to);
    this.location = to;
  }

  public void sendMessage(String message) {
    this.server.print("[to " + this.name + "] " + message.replaceAll("\u00a7.", ""));
  }

  public void sendPluginMessage(JavaPlugin plugin, String channel, byte[] frame) {
    // Bukkit sends regardless of a proxy; the noproxy flag makes this throw.
    if (this.flags.contains("noproxy")) throw new IllegalStateException("no proxy");
    this.server.toProxy(this, channel, frame);
  }
}

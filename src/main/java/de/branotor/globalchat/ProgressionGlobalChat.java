/*
 * Bridges chat and some admin actions between this game server and the other end of the
 * "progression:globalchat" plugin-message channel. Local chat is cancelled and sent out as a
 * binary packet through the speaking player's connection. Incoming packets are parsed in
 * onPluginMessageReceived and dispatched to teleport, restart-countdown and operator-check
 * handlers, each gated by checkSecret. All packets share one header (magic string, protocol byte,
 * type byte). Work touching players or the scheduler moves to the main thread via runTask, and
 * restartTask holds the single running countdown.
 */
package de.branotor.globalchat;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitTask;

public final class ProgressionGlobalChat extends JavaPlugin implements Listener, PluginMessageListener {
  private static final String CHANNEL = "progression:globalchat";
  private static final String MAGIC = "PGCHAT";
  /**
   * A packet carrying any other version byte is ignored.
   */
  private static final byte PROTOCOL = 2;

  /**
   * The type byte follows the protocol byte and fixes the layout of the remaining fields; only
   * types 2, 3 and 4 are acted on when received, while 1 and 5 are only sent.
   */
  private static final byte TYPE_CHAT = 1;
  private static final byte TYPE_TP = 2;
  private static final byte TYPE_RESTART = 3;
  private static final byte TYPE_OPCHECK_REQ = 4;
  private static final byte TYPE_OPCHECK_RES = 5;

  /**
   * The one live countdown; it is replaced on each accepted restart and cleared on disable or at
   * zero.
   */
  private BukkitTask restartTask;

  @Override
  public void onEnable() {
    this.saveDefaultConfig();

    Bukkit.getMessenger().registerOutgoingPluginChannel(this, CHANNEL);
    Bukkit.getMessenger().registerIncomingPluginChannel(this, CHANNEL, this);

    Bukkit.getPluginManager().registerEvents(this, this);

    getLogger().info("ProgressionGlobalChat enabled.");
  }

  @Override
  public void onDisable() {
    Bukkit.getMessenger().unregisterOutgoingPluginChannel(this, CHANNEL);
    Bukkit.getMessenger().unregisterIncomingPluginChannel(this, CHANNEL, this);

    if (this.restartTask != null) {
      this.restartTask.cancel();
      this.restartTask = null;
    }
  }

  /**
   * HIGHEST with ignoreCancelled lets other listeners cancel the message first; a message already
   * cancelled is never forwarded.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onChat(AsyncChatEvent event) {
    Player p = event.getPlayer();
    boolean enabled = getConfig().getBoolean("enabled", true);
    if (!enabled) return;

    String msg = sanitize(PlainTextComponentSerializer.plainText().serialize(event.message()));

    // Cancelling stops the server from showing the message locally, so the packet, or the fallback
    // below, is its only way out.
    event.setCancelled(true);

    UUID uuid = p.getUniqueId();
    String name = p.getName();
    byte[] payload = buildChatPayload(uuid, name, msg);

    // The chat event runs off the main thread, so sending waits for the next tick; if the player
    // has left by then, nothing is sent.
    Bukkit.getScheduler().runTask(this, () -> {
      if (!p.isOnline()) return;
      try {
        p.sendPluginMessage(this, CHANNEL, payload);
      } catch (Exception ex) {
        // If sending throws, the message is broadcast locally as "<name> message" unless the
        // config turns this off.
        if (getConfig().getBoolean("fallback-local-chat", true)) {
          Bukkit.broadcastMessage("<" + name + "> " + msg);
        }
      }
    });
  }

  @Override
  public void onPluginMessageReceived(String channel, Player player, byte[] message) {
    if (!CHANNEL.equals(channel)) return;
    if (message == null || message.length == 0) return;

    // Fields are read in the order the sender wrote them; a short or malformed packet throws and
    // ends in the catch below.
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
      String magic = in.readUTF();
      if (!MAGIC.equals(magic)) return;

      byte proto = in.readByte();
      if (proto != PROTOCOL) return;

      byte type = in.readByte();

      if (type == TYPE_TP) {
        // UUIDs travel as the most significant 64 bits, then the least significant, as in
        // buildChatPayload.
        UUID executor = new UUID(in.readLong(), in.readLong());
        UUID target = new UUID(in.readLong(), in.readLong());
        String secret = in.readUTF();
        handleTp(executor, target, secret);
        return;
      }

      if (type == TYPE_RESTART) {
        UUID actor = new UUID(in.readLong(), in.readLong());
        String secret = in.readUTF();
        String serverName = in.readUTF();
        int totalSeconds = in.readInt();
        handleRestart(actor, secret, serverName, totalSeconds);
        return;
      }

      if (type == TYPE_OPCHECK_REQ) {
        // requestId + actor + secret
        UUID requestId = new UUID(in.readLong(), in.readLong());
        UUID actor = new UUID(in.readLong(), in.readLong());
        String secret = in.readUTF();
        handleOpCheck(player, requestId, actor, secret);
        return;
      }
    } catch (Exception ignored) {
      // Ignore malformed payloads
    }
  }

  /**
   * carrier is the player whose connection delivered the request; a reply goes out only when that
   * player is the actor, so it reports the asker's own operator status here, and it echoes
   * requestId so the requester can pair it with its question.
   */
  private void handleOpCheck(Player carrier, UUID requestId, UUID actor, String providedSecret) {
    if (!checkSecret(providedSecret)) return;
    if (carrier == null) return;
    if (!carrier.getUniqueId().equals(actor)) return;

    boolean isOp = carrier.isOp();
    byte[] payload = buildOpCheckResponse(requestId, actor, isOp, providedSecret);

    // send back using the same carrier connection
    Bukkit.getScheduler().runTask(this, () -> {
      if (carrier.isOnline()) {
        carrier.sendPluginMessage(this, CHANNEL, payload);
      }
    });
  }

  /**
   * Lookups and the teleport run on the main thread; both players must be on this server, and the
   * executor needs pnc.tp or operator status.
   */
  private void handleTp(UUID executorUuid, UUID targetUuid, String providedSecret) {
    if (!checkSecret(providedSecret)) return;

    Bukkit.getScheduler().runTask(this, () -> {
      Player executor = Bukkit.getPlayer(executorUuid);
      Player target = Bukkit.getPlayer(targetUuid);
      if (executor == null || target == null) {
        if (executor != null) executor.sendMessage(color("&cTeleport fehlgeschlagen (Spieler nicht auf diesem Server)."));
        return;
      }

      if (!executor.hasPermission("pnc.tp") && !executor.isOp()) {
        executor.sendMessage(color("&cKeine Rechte. (&7pnc.tp&c oder OP)"));
        return;
      }

      executor.teleport(target.getLocation());
      executor.sendMessage(color("&aTeleportiert zu &f" + target.getName() + "&a."));
    });
  }

  private void handleRestart(UUID actorUuid, String providedSecret, String serverName, int totalSeconds) {
    if (!checkSecret(providedSecret)) return;

    final String sn = (serverName == null || serverName.isBlank()) ? getServer().getName() : serverName;
    // Non-positive durations become 1, so totalSeconds 0 still gives one warning and a shutdown
    // one second later.
    final int total = Math.max(1, totalSeconds);

    Bukkit.getScheduler().runTask(this, () -> {
      // A new request replaces a running countdown instead of adding a second one.
      if (this.restartTask != null) {
        this.restartTask.cancel();
        this.restartTask = null;
      }

      final int[] remaining = new int[] { total };

      // Runs at once, then every 20 ticks (one second at the normal tick rate). Example, total 65:
      // runs see r from 65 down to 0, warn at 60 (1 minute 0 seconds), 30 (0 minutes 30 seconds)
      // and 10 to 1, and shut down on the run where r is 0.
      this.restartTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
        int r = remaining[0];

        // Broadcast at 60s and 30s, and then last 10 seconds
        if (r == 60 || r == 30 || (r <= 10 && r >= 1)) {
          int min = r / 60;
          int sec = r % 60;
          Bukkit.broadcastMessage(
            ChatColor.RED + "Server " +
            ChatColor.WHITE + sn +
            ChatColor.RED + " wird in " +
            ChatColor.WHITE + min +
            ChatColor.RED + " Minute und " +
            ChatColor.WHITE + sec +
            ChatColor.RED + " Sekunden neu gestartet"
          );
        }

        if (r <= 0) {
          if (this.restartTask != null) {
            this.restartTask.cancel();
            this.restartTask = null;
          }

          // Hard stop the backend.
          Bukkit.shutdown();
          return;
        }

        remaining[0] = r - 1;
      }, 0L, 20L);
    });
  }

  private boolean checkSecret(String providedSecret) {
    String secret = getConfig().getString("secret", "");
    if (secret == null) secret = "";

    // If secret is empty in config, no privileged request is accepted.
    if (secret.isBlank()) return false;
    if (providedSecret == null) return false;

    // Compares the UTF-8 bytes without stopping at the first difference; differing lengths give
    // false.
    return MessageDigest.isEqual(
      secret.getBytes(StandardCharsets.UTF_8),
      providedSecret.getBytes(StandardCharsets.UTF_8)
    );
  }

  /**
   * Layout: header with TYPE_CHAT, UUID halves, name, message; a null name or message is written
   * as an empty string.
   */
  private static byte[] buildChatPayload(UUID uuid, String name, String message) {
    ByteArrayDataOutput out = ByteStreams.newDataOutput();
    out.writeUTF(MAGIC);
    out.writeByte(PROTOCOL);
    out.writeByte(TYPE_CHAT);
    out.writeLong(uuid.getMostSignificantBits());
    out.writeLong(uuid.getLeastSignificantBits());
    out.writeUTF(name == null ? "" : name);
    out.writeUTF(message == null ? "" : message);
    return out.toByteArray();
  }

  /**
   * Layout: header with TYPE_OPCHECK_RES, requestId, actor, operator flag, then the secret string.
   */
  private static byte[] buildOpCheckResponse(UUID requestId, UUID actor, boolean isOp, String secret) {
    ByteArrayDataOutput out = ByteStreams.newDataOutput();
    out.writeUTF(MAGIC);
    out.writeByte(PROTOCOL);
    out.writeByte(TYPE_OPCHECK_RES);
    out.writeLong(requestId.getMostSignificantBits());
    out.writeLong(requestId.getLeastSignificantBits());
    out.writeLong(actor.getMostSignificantBits());
    out.writeLong(actor.getLeastSignificantBits());
    out.writeBoolean(isOp);
    out.writeUTF(secret == null ? "" : secret);
    return out.toByteArray();
  }

  /**
   * Line breaks become spaces, and the 256-character cut keeps the writeUTF field at most 768
   * bytes, far below its 65535-byte limit.
   */
  private static String sanitize(String s) {
    if (s == null) return "";
    // prevent weird control characters (newlines)
    s = s.replace("\r", " ").replace("\n", " ");
    // hard limit
    if (s.length() > 256) s = s.substring(0, 256);
    return s;
  }

  private static String color(String s) {
    if (s == null) return "";
    return ChatColor.translateAlternateColorCodes('&', s);
  }
}

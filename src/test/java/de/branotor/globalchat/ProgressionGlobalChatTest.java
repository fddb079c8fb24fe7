package de.branotor.globalchat;

import static org.junit.jupiter.api.Assertions.*;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import net.kyori.adventure.text.Component;
import org.bukkit.*;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgressionGlobalChatTest {
  static final String SECRET = "secret: s3cret";
  static final UUID BOB = Player.uuid("Bob");
  /**
   * What toProxy prints for a chat frame carried by Alice, up to the text: protocol 2, type 1, her
   * UUID and her name.
   */
  static final String CHAT = "[proxy gets from Alice] PGCHAT 2 type 1: " + Player.uuid("Alice") + " Alice: ";
  @TempDir Path plugins;

  // The stand-in server on this config.yml (null: the jar's), after these console lines.
  Server start(String config, String... lines) throws Exception {
    Path dir = this.plugins.resolve("ProgressionGlobalChat");
    // Written before the Server is built, because its constructor already runs onEnable on the
    // main thread.
    if (config != null) Files.writeString(Files.createDirectories(dir).resolve("config.yml"), config);
    Server server = new Server(this.plugins);
    for (String line : lines) server.command(line);
    return server;
  }

  @Test
  void stopUnregistersTheChannel() throws Exception {
    // Still registered, the channel would hand the frame to the stopped main thread.
    Player bob = start(null, "join Bob", "stop", "tp Bob Bob x").player("Bob");
    // The IllegalArgumentException comes from toProxy, which throws once the outgoing channel is
    // no longer registered.
    assertThrows(IllegalArgumentException.class, () -> bob.sendPluginMessage(null, Server.CHANNEL, new byte[0]));
  }

  @Test
  void chatGoesToProxyInsteadOfBroadcast() throws Exception {
    assertEquals(List.of(CHAT + "hello world"), start(null, "join Alice", "chat Alice hello world").out);
  }

  @Test
  void teleportNeedsRightsAndTarget() throws Exception {
    // Alice joins first at x=0 and Carl at x=10, since join places each player 10 blocks further
    // per player already present; Zed never joined.
    assertEquals(List.of("Carl teleported from Location[x=10.0, y=64.0, z=0.0] to Location[x=0.0, y=64.0, z=0.0]",
        "[to Carl] Teleportiert zu Alice.", "[to Alice] Keine Rechte. (pnc.tp oder OP)",
        "[to Carl] Teleport fehlgeschlagen (Spieler nicht auf diesem Server)."),
        start(SECRET, "join Alice", "join Carl pnc.tp", "tp Carl Alice s3cret", "tp Alice Carl s3cret", "tp Carl Zed s3cret").out);
  }

  @Test
  void restartAnnouncesThenStops() throws Exception {
    Server server = start(SECRET, "join Bob", "restart Bob s3cret 0");
    // The stop follows later on the main thread, so settle alone may not wait for it.
    server.main.awaitTermination(5, TimeUnit.SECONDS);
    assertEquals(List.of("[to Bob] Server backend wird in 0 Minute und 1 Sekunden neu gestartet", "Server stopped."), server.out);
  }

  @Test
  void opCheckAnswersOnlyOverTheActorsConnection() throws Exception {
    // The opcheck line names Bob as actor but carries the frame over Alice's connection, which
    // must get no answer.
    Server server = start(SECRET, "join Alice", "join Bob op", "opcheck Alice Bob s3cret");
    UUID id = UUID.randomUUID();
    // Over Bob's own connection the reply echoes the request id and reports op true from his join
    // flag.
    server.fromProxy(server.player("Bob"), Server.frame(4, id, BOB, "s3cret"));
    assertEquals(List.of("[proxy gets from Bob] PGCHAT 2 type 5: " + id + " actor " + BOB + " op true"), server.out);
  }

  @Test
  void privilegedFramesNeedTheConfiguredSecret() throws Exception {
    Server blank = start(null, "join Bob op");
    // With the jar's config, an empty secret in a frame must still be refused.
    blank.fromProxy(blank.player("Bob"), Server.frame(2, BOB, BOB, ""));
    assertEquals(List.of(), blank.out);
    // s3cre is one character short of the configured secret.
    assertEquals(List.of(), start(SECRET, "join Bob op", "tp Bob Bob s3cre", "restart Bob s3cre 0", "opcheck Bob Bob s3cre").out);
  }

  @Test
  void malformedFramesAreDroppedSilently() throws Exception {
    Server server = start(SECRET, "join Bob op");
    byte[] tp = Server.frame(2, BOB, BOB, "s3cret");
    // Cut short, then the magic, the protocol and the type changed in turn.
    List<byte[]> bad = List.of(Arrays.copyOf(tp, 20), tp.clone(), tp.clone(), tp.clone());
    // writeUTF puts a two-byte length before the six magic bytes, so index 2 is the magic's first
    // letter, 8 the protocol and 9 the type; the 20-byte copy ends inside the first UUID, which
    // spans bytes 10 to 25.
    bad.get(1)[2] = bad.get(2)[8] = bad.get(3)[9] = 9;
    for (byte[] frame : bad) server.fromProxy(server.player("Bob"), frame);
    assertEquals(List.of(), server.out);
  }

  @Test
  void chatIsSanitizedOrStaysLocal() throws Exception {
    // Dan's noproxy flag makes sendPluginMessage throw, so his chat falls back to the local
    // broadcast.
    Server server = start(null, "join Alice", "join Dan noproxy", "chat Dan hi");
    // One that another plugin cancelled is left alone.
    for (boolean cancelled : new boolean[] {true, false}) {
      AsyncChatEvent event = new AsyncChatEvent(server.player("Alice"), Component.text("a\r\nb" + "x".repeat(300)));
      event.setCancelled(cancelled);
      Bukkit.getPluginManager().callEvent(event);
    }
    // callEvent is called directly here, bypassing command, so nothing else waits for what the
    // handler queued on the main thread.
    server.settle();
    // The 304-character text comes out as 256: the carriage return and line feed each become a
    // space and the x run is cut to 252.
    assertEquals(List.of("[to Dan] <Dan> hi", "[to Alice] <Dan> hi", CHAT + "a  b" + "x".repeat(252)), server.out);
    // With fallback off, a chat that cannot reach the proxy is shown nowhere.
    assertEquals(List.of(), start("fallback-local-chat: false", "join Dan noproxy", "chat Dan hi").out);
    // When disabled the event stays uncancelled, so command's own broadcast shows the line.
    assertEquals(List.of("[to Alice] <Alice> hi"), start("enabled: false", "join Alice", "chat Alice hi").out);
  }
}

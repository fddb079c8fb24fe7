// Stand-in for the Paper server, its console and the proxy's side of the channel.
package org.bukkit;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import io.papermc.paper.event.player.AsyncChatEvent;
import java.nio.file.Path;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.*;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Server {
  public static final String CHANNEL = "progression:globalchat";
  // What was printed, for the tests.
  public final List<String> out = new CopyOnWriteArrayList<>();
  final Map<UUID, Player> players = new ConcurrentSkipListMap<>();
  private final Set<String> outgoing = ConcurrentHashMap.newKeySet();
  private final Map<String, PluginMessageListener> incoming = new ConcurrentHashMap<>();
  private final List<Map.Entry<Method, Listener>> handlers = new CopyOnWriteArrayList<>();
  public final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
  private final JavaPlugin plugin;

  public Server(Path pluginsFolder) throws Exception {
    Bukkit.server = this;
    Map<String, String> yml = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
    this.plugin = (JavaPlugin) Class.forName(yml.get("main")).getDeclaredConstructor().newInstance();
    this.plugin.init(this, pluginsFolder.resolve(yml.get("name")));
    this.main.submit(this.plugin::onEnable).get();
  }

  public static void main(String[] args) throws Exception {
    Server server = new Server(Path.of("plugins"));
    new Thread(() -> {
      Scanner in = new Scanner(System.in);
      while (!server.main.isShutdown()) {
        try {
          server.command(in.hasNextLine() ? in.nextLine() : "stop");
        } catch (Exception e) {
          System.out.println("? " + e);
        }
      }
    }).start();
    server.main.awaitTermination(365, TimeUnit.DAYS);
    // The console thread may still wait for a line.
    System.exit(0);
  }

  public void command(String line) throws Exception {
    String[] a = line.trim().split("\\s+");
    switch (a[0]) {
      case "join" -> this.players.put(Player.uuid(a[1]), new Player(this, a[1], List.of(a).subList(2, a.length),
          new Location(10 * this.players.size(), 64, 0)));
      case "chat" -> {
        String text = String.join(" ", Arrays.copyOfRange(a, 2, a.length));
        AsyncChatEvent event = new AsyncChatEvent(player(a[1]), Component.text(text));
        callEvent(event);
        if (!event.isCancelled()) Bukkit.broadcastMessage("<" + a[1] + "> " + text);
      }
      case "tp" -> fromProxy(player(a[1]), frame(2, Player.uuid(a[1]), Player.uuid(a[2]), a[3]));
      case "restart" -> fromProxy(player(a[1]),
          frame(3, Player.uuid(a[1]), a[2], a.length > 4 ? a[4] : "", Integer.parseInt(a[3])));
      case "opcheck" -> fromProxy(player(a[1]), frame(4, UUID.randomUUID(), Player.uuid(a[2]), a[3]));
      case "stop" -> this.main.submit(this::shutdown).get();
      default -> System.out.println("Commands: join, chat, tp, restart, opcheck, stop (see README)");
    }
    settle();
  }

  public Player player(String name) {
    return Objects.requireNonNull(this.players.get(Player.uuid(name)), name + " has not joined");
  }

  // Lets the main thread run what is due, and what that schedules in turn.
  public void settle() throws Exception {
    for (int i = 0; i < 3 && !this.main.isShutdown(); i++) this.main.submit(() -> { }).get();
  }

  // Magic, protocol 2, type, then fields; UUIDs as two longs, most significant first.
  public static byte[] frame(int type, Object... fields) {
    ByteArrayDataOutput out = ByteStreams.newDataOutput();
    out.writeUTF("PGCHAT");
    out.writeByte(2);
    out.writeByte(type);
    for (Object field : fields) {
      if (field instanceof String s) out.writeUTF(s);
      else if (field instanceof Integer i) out.writeInt(i);
      else {
        out.writeLong(((UUID) field).getMostSignificantBits());
        out.writeLong(((UUID) field).getLeastSignificantBits());
      }
    }
    return out.toByteArray();
  }

  // To the channel's listener, on the main thread.
  public void fromProxy(Player carrier, byte[] frame) throws Exception {
    PluginMessageListener listener = this.incoming.get(CHANNEL);
    if (listener != null) this.main.submit(() -> listener.onPluginMessageReceived(CHANNEL, carrier, frame)).get();
    settle();
  }

  public void toProxy(Player player, String channel, byte[] frame) {
    // Bukkit throws ChannelNotRegisteredException here, not IllegalArgumentException.
    if (!this.outgoing.contains(channel)) throw new IllegalArgumentException(channel);
    ByteArrayDataInput in = ByteStreams.newDataInput(frame);
    String text = "[proxy gets from " + player.getName() + "] " + in.readUTF() + " " + in.readByte();
    byte type = in.readByte();
    text += " type " + type + ": " + new UUID(in.readLong(), in.readLong());
    print(text + (type == 1 ? " " + in.readUTF() + ": " + in.readUTF()
        : " actor " + new UUID(in.readLong(), in.readLong()) + " op " + in.readBoolean()));
  }

  public void print(String line) {
    this.out.add(line);
    System.out.println(line);
  }

  public void shutdown() {
    this.plugin.onDisable();
    this.main.shutdown();
    print("Server stopped.");
  }

  public String getName() {
    // A fixed name, where Bukkit reports the server implementation's name.
    return "backend";
  }

  /**
   * The plugin argument is ignored, where Bukkit keeps registrations per plugin and checks the
   * channel name.
   */
  public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) {
    this.outgoing.add(channel);
  }

  public void unregisterOutgoingPluginChannel(JavaPlugin plugin, String channel) {
    this.outgoing.remove(channel);
  }

  public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
    this.incoming.put(channel, listener);
  }

  public void unregisterIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
    this.incoming.remove(channel, listener);
  }

  public void registerEvents(Listener listener, JavaPlugin plugin) {
    // Collects public methods only and skips the parameter-type check; Bukkit also scans declared
    // private methods and binds each handler to its event class.
    for (Method method : listener.getClass().getMethods()) {
      if (method.isAnnotationPresent(EventHandler.class)) this.handlers.add(Map.entry(method, listener));
    }
    this.handlers.sort(Comparator.comparing(h -> h.getKey().getAnnotation(EventHandler.class).priority()));
  }

  public void callEvent(AsyncChatEvent event) throws ReflectiveOperationException {
    for (Map.Entry<Method, Listener> h : this.handlers) {
      // A handler's exception propagates wrapped in InvocationTargetException, where Bukkit logs
      // it and calls the remaining handlers.
      if (!event.isCancelled() || !h.getKey().getAnnotation(EventHandler.class).ignoreCancelled()) h.getKey().invoke(h.getValue(), event);
    }
  }

  public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
    // Runs on the executor's next free turn, where Bukkit waits for the next server tick.
    Future<?> future = this.main.submit(task);
    return () -> future.cancel(false);
  }

  // A tick is 50 ms.
  public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
    // Counts wall-clock time, where Bukkit counts server ticks, which run late when the server
    // lags.
    Future<?> future = this.main.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
    return () -> future.cancel(false);
  }
}

// Stand-in for Paper's AsyncChatEvent.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

/**
 * Paper's event also carries viewers and a renderer; this one has neither.
 */
public class AsyncChatEvent {
  private final Player player;
  private final Component message;
  private boolean cancelled;

  public AsyncChatEvent(Player player, Component message) {
    this.player = player;
    this.message = message;
  }

  public Player getPlayer() {
    return this.player;
  }

  public Component message() {
    return this.message;
  }

  public boolean isCancelled() {
    return this.cancelled;
  }

  public void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }
}

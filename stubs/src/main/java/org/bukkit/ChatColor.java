// Stand-in for Bukkit's ChatColor.
package org.bukkit;

public enum ChatColor {
  RED, WHITE;

  @Override
  public String toString() {
    return this == RED ? "\u00a7c" : "\u00a7f";
  }

  /**
   * Bukkit also lowercases the code letter; this keeps its case.
   */
  public static String translateAlternateColorCodes(char alt, String text) {
    return text.replaceAll("\\Q" + alt + "\\E(?=[0-9a-fk-orA-FK-OR])", "\u00a7");
  }
}

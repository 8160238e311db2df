// Stand-in for Bukkit's CommandSender: the console or a player running a command.
package org.bukkit.command;

/** Who runs a command: can be messaged and asked for permissions. */
public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}

// Stand-in for Bukkit's CommandExecutor: runs a plug-in's command.
package org.bukkit.command;

/** The handler of a command. */
public interface CommandExecutor {

    /** @return false to have the server print the command's usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}

// Stand-in for Bukkit's TabCompleter: completes a plug-in's command as it is typed.
package org.bukkit.command;

import java.util.List;

/** Completions for the last argument; the last one is empty when the line ends with a space. */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}

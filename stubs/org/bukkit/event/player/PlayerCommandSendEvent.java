// Stand-in for Bukkit's PlayerCommandSendEvent: the command list about to go to a client.
package org.bukkit.event.player;

import java.util.Collection;

import org.bukkit.entity.Player;

/** Names removed from getCommands are not sent. */
public class PlayerCommandSendEvent extends PlayerEvent {

    private final Collection<String> commands;

    public PlayerCommandSendEvent(Player player, Collection<String> commands) {
        super(player);
        this.commands = commands;
    }

    public Collection<String> getCommands() {
        return commands;
    }
}

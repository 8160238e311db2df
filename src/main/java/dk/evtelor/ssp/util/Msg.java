/*
 * Renders chat lines for command senders: every helper except raw puts the [SSP] tag first, and
 * that tag ends in gray. Each helper then turns '&' colour codes into chat colours, and a null
 * message prints as just the prefix.
 */
package dk.evtelor.ssp.util;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/** Chat rendering with a permanent [SSP] prefix. */
public final class Msg {

    public static final String PREFIX = ChatColor.DARK_GRAY + "["
            + ChatColor.RED + "SSP"
            + ChatColor.DARK_GRAY + "] "
            + ChatColor.GRAY;

    private Msg() {}

    public static String color(String raw) {
        return raw == null ? "" : ChatColor.translateAlternateColorCodes('&', raw);
    }

    public static void send(CommandSender to, String raw) {
        to.sendMessage(PREFIX + color(raw));
    }

    public static void ok(CommandSender to, String raw) {
        // GREEN comes before the translated text, so '&' codes inside the message can still change
        // its colour.
        to.sendMessage(PREFIX + ChatColor.GREEN + color(raw));
    }

    public static void err(CommandSender to, String raw) {
        to.sendMessage(PREFIX + ChatColor.RED + color(raw));
    }

    /** Un-prefixed line. */
    public static void raw(CommandSender to, String raw) {
        to.sendMessage(color(raw));
    }
}

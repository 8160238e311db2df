// Stand-in for Bukkit's ChatColor: the colours SSP names, and the '&' code translation.
package org.bukkit;

import java.util.regex.Pattern;

/** Chat colours, written as a section sign followed by the colour's code. */
public enum ChatColor {

    GREEN('a'),
    RED('c'),
    YELLOW('e'),
    WHITE('f'),
    GRAY('7'),
    DARK_GRAY('8');

    /** The section sign that starts every code a client reads. */
    public static final char COLOR_CHAR = '\u00A7';
    /** Every code a client understands: colours, formats and reset. */
    private static final String ALL_CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    private static final Pattern STRIP = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return new String(new char[] {COLOR_CHAR, code});
    }

    /** Turns altChar followed by a known code into a real colour code; anything else stays. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altChar && ALL_CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /** The text as a client shows it without colour. Null stays null. */
    public static String stripColor(String text) {
        return text == null ? null : STRIP.matcher(text).replaceAll("");
    }
}

// Stand-in for Bukkit's Sign: the state of a sign block, its four lines.
package org.bukkit.block;

/** A sign's text. */
public class Sign {

    private final String[] lines = {"", "", "", ""};

    public String[] getLines() {
        return lines.clone();
    }

    public void setLine(int index, String line) {
        lines[index] = line == null ? "" : line;
    }
}

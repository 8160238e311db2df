// Stand-in for Bukkit's Material: the items and blocks the plug-in and the console host name.
package org.bukkit;

/** Item and block types. */
public enum Material {
    AIR,
    STONE,
    OAK_SIGN,
    DIAMOND_SWORD,
    BREAD,
    TOTEM_OF_UNDYING
}

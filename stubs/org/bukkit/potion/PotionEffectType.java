// Stand-in for Bukkit's PotionEffectType: the effects the plug-in applies.
package org.bukkit.potion;

/** Effect kinds; CONFUSION is nausea. */
public enum PotionEffectType {
    BLINDNESS,
    CONFUSION
}

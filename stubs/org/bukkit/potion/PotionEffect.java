// Stand-in for Bukkit's PotionEffect: an effect of some type, level and length.
package org.bukkit.potion;

/** An effect on a player for a number of ticks. */
public class PotionEffect {

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
            boolean icon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return type.name() + " " + (amplifier + 1) + " for " + duration + " ticks";
    }
}

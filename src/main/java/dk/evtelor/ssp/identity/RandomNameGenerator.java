package dk.evtelor.ssp.identity;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Generates Minecraft-style usernames from scratch.
 *
 * <p>
 * Mixing word styles, lengths and separators keeps the set from looking machine generated.
 */
public final class RandomNameGenerator {

    // A few styles, mixed, so the set does not look machine generated. Lengths stay inside the
    // 3-16 allowed for Mojang usernames.
    private static final String[] WORDS = {
        "dragon", "shadow", "ninja", "wolf", "fire", "ice", "dark", "night", "storm", "frost",
        "steel", "ghost", "raven", "viper", "tiger", "phoenix", "blaze", "echo", "nova", "comet",
        "pixel", "cube", "craft", "miner", "builder", "king", "lord", "hero", "hunter", "ranger",
        "silver", "golden", "crimson", "azure", "ember", "thunder", "rapid", "swift", "iron",
        "stone", "arrow", "blade", "cobalt", "drift", "eagle", "falcon", "grim", "haze", "jade",
        "karma", "lunar", "mystic", "onyx", "pulse", "quartz", "rogue", "solar", "titan", "umbra",
        "vortex", "wraith", "zenith", "abyss", "bolt", "cinder", "dusk", "flare", "glacier",
        "hollow", "inferno", "jungle", "knight", "legend", "marble", "nomad", "oasis", "prism",
        "quiver", "rift", "sable", "tundra", "vapor", "willow", "yonder", "zephyr", "amber",
        "boulder", "canyon", "delta", "everest"};

    /**
     * Every short word is 3 letters, so the two-short forms are 6 or 7 characters long.
     */
    private static final String[] SHORT = {"red", "fox", "cat", "dog", "sky", "sun", "moon", "star", "bee",
        "owl", "ace", "jet", "zap", "cub", "elk", "ram", "bat", "ant", "koi", "orb", "ash", "bay",
        "cog", "dot", "fin", "gem", "hex", "ink", "jaw", "kit"};

    private RandomNameGenerator() {}

    /**
     * @return a candidate name; not guaranteed to belong to a real account
     */
    public static String next() {
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // Odds: 40% word plus 2 digits, 20% capitalised word, 20% two short words, 15% word plus 3
        // digits, and 5% underscore-joined. The longest word has 7 letters, so 7 plus 3 digits
        // gives at most 10 characters.
        int roll = rng.nextInt(100);
        if (roll < 40) {
            // word + 2-digit
            return word() + rng.nextInt(10, 100);
        }
        if (roll < 60) {
            // Capitalised single word
            return capitalise(word());
        }
        if (roll < 80) {
            // Two short words, no separator
            return shortWord() + shortWord();
        }
        if (roll < 95) {
            // word + 3-digit
            return word() + rng.nextInt(100, 1000);
        }
        // Two short words joined by an underscore
        return shortWord() + "_" + shortWord();
    }

    private static String word() {
        return WORDS[ThreadLocalRandom.current().nextInt(WORDS.length)];
    }

    private static String shortWord() {
        return SHORT[ThreadLocalRandom.current().nextInt(SHORT.length)];
    }

    private static String capitalise(String value) {
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }
}

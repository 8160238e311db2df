package dk.evtelor.ssp.identity;

import java.util.Locale;

/**
 * Which parts of a player's identity to disguise: nothing, the name, the skin, or both.
 */
public enum ScrambleMode {

    NONE,
    NAME,
    SKIN,
    BOTH;

    /**
     * NONE affects neither the name nor the skin.
     */
    public boolean affectsName() {
        return this == NAME || this == BOTH;
    }

    public boolean affectsSkin() {
        return this == SKIN || this == BOTH;
    }

    /** @return the mode for a control token, or {@code null} if it is not a mode */
    public static ScrambleMode parse(String token) {
        if (token == null) {
            return null;
        }
        // Matching ignores case. "none" is not a token here and returns null, like any other
        // unknown word.
        return switch (token.toLowerCase(Locale.ROOT)) {
            case "name" -> NAME;
            case "skin" -> SKIN;
            case "both" -> BOTH;
            default -> null;
        };
    }
}

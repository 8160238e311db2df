package dk.evtelor.ssp.identity;

import java.util.UUID;

/**
 * One identity to serve: a name, an id, and a skin {@link #value()} + {@link #signature()}.
 */
public record Profile(UUID uuid, String name, String value, String signature) {

    /**
     * Only the value is checked. A skin with an empty signature still counts.
     */
    public boolean hasSkin() {
        return this.value != null && !this.value.isEmpty();
    }
}

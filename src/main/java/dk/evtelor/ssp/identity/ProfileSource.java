package dk.evtelor.ssp.identity;

/**
 * Supplies identities to disguise with.
 *
 * <p>
 * An identity is a username, an account id and a skin value.
 */
public interface ProfileSource {

    /**
     * A short lowercase tag such as "mojang" or "namemc", shown as the source.
     */
    String id();

    /** @return the next identity, or {@code null} if none is available right now */
    Profile fetch();
}

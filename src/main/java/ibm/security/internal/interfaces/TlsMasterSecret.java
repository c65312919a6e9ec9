package ibm.security.internal.interfaces;

import javax.crypto.SecretKey;

/**
 * A TLS master secret. Besides the secret itself it carries the protocol
 * version found in the first two bytes of the premaster secret it was
 * derived from (-1 for both when that version is not known).
 */
public interface TlsMasterSecret extends SecretKey {

    /** Returns the major version of the premaster secret, or -1. */
    int getMajorVersion();

    /** Returns the minor version of the premaster secret, or -1. */
    int getMinorVersion();
}

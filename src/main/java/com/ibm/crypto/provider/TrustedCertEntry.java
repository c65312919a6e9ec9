package com.ibm.crypto.provider;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A trusted certificate entry read from a keyring.
 */
final class TrustedCertEntry {

    /** The label of the entry in the keyring. */
    String alias;

    /** The user id that owns the certificate. */
    String certOwner;

    /** When the entry was read. */
    Date date;

    /** The trusted certificate. */
    X509Certificate cert;
}

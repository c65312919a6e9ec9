package com.ibm.crypto.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A trusted certificate entry of the keyring keystore. The keystore writes
 * its entries as serialized objects, which the keyring output stream reads
 * back.
 */
final class TrustedCertEntryRACF implements Serializable {

    /**
     * Keep this value: entries are exchanged in serialized form, and a stream written with another
     * value fails to read with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /** The label of the entry. */
    String alias;

    /** The user id that owns the certificate, or null for a new entry. */
    String certOwner;

    /** When the entry was made. */
    Date date;

    /** The trusted certificate. */
    Certificate cert;
}

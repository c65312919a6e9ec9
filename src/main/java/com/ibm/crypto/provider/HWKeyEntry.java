package com.ibm.crypto.provider;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A private key entry read from a keyring: the key, protected with the
 * keystore password, and its certificate chain, user certificate first.
 */
final class HWKeyEntry {

    /** The label of the entry in the keyring. */
    String alias;

    /** The user id that owns the certificate. */
    String certOwner;

    /** When the entry was read. */
    Date date;

    /** The type of the key as the keyring reports it. */
    int keyType;

    /** The encoding of the EncryptedPrivateKeyInfo that protects the key. */
    byte[] encToken;

    /** The certificate chain. */
    X509Certificate[] chain;
}

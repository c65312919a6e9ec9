/*
 * Stands in for a record of the security server's keyring interface. On the
 * mainframe the native part of that interface fills one such object for each
 * certificate connected to a keyring; here the file-backed stand-in RACF
 * builds them from its keyring files. The getters are those the keyring
 * readers call.
 */
package com.ibm.crypto.provider;

/**
 * One record of a keyring: a certificate, its owner and usage, and the
 * private key that goes with it, if any.
 */
public class RACFObject {

    /** The usage of a certificate trusted as an authority. */
    static final int USAGE_CERTAUTH = 2;

    /** The usage of a certificate whose private key the keyring holds. */
    static final int USAGE_PERSONAL = 8;

    /** The key type of a private key held in the clear, as PKCS #8 bytes. */
    static final int KEY_TYPE_CLEAR = 1;

    private final String certOwner;
    private final int usage;
    private final int keyType;
    private final byte[] cert;
    private final byte[] key;

    /**
     * Makes a record. A null or empty key means the record has none, and
     * its key type is then 0.
     */
    RACFObject(String certOwner, int usage, byte[] cert, byte[] key) {
        this.certOwner = certOwner;
        this.usage = usage;
        this.cert = cert.clone();
        this.key = (key == null || key.length == 0) ? null : key.clone();
        this.keyType = (this.key == null) ? 0 : KEY_TYPE_CLEAR;
    }

    /** The DER encoding of the certificate. */
    public byte[] getCert() {
        return cert.clone();
    }

    /** The user id that owns the certificate, or CERTAUTH for an authority. */
    public String getCertOwner() {
        return certOwner;
    }

    /** The usage: {@link #USAGE_CERTAUTH} or {@link #USAGE_PERSONAL}. */
    public int getUsage() {
        return usage;
    }

    /** The type of the private key: {@link #KEY_TYPE_CLEAR}, or 0 without one. */
    public int getKeyType() {
        return keyType;
    }

    /** The length in bytes of the private key, 0 without one. */
    public int getKeyLength() {
        return (key == null) ? 0 : key.length;
    }

    /** The PKCS #8 encoding of the private key, or null without one. */
    public byte[] getKey() {
        return (key == null) ? null : key.clone();
    }
}

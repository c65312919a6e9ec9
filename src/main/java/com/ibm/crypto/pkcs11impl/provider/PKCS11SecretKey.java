package com.ibm.crypto.pkcs11impl.provider;

import javax.crypto.SecretKey;

/**
 * A secret key held by a PKCS#11 token: its algorithm and its value as the
 * token hands it over. A token that keeps the value to itself hands over
 * none; such a key then has no encoded form.
 */
public class PKCS11SecretKey implements SecretKey {

    static final long serialVersionUID = -7003417455472651532L;

    private final String algorithm;
    private final byte[] value;

    /**
     * Creates the key.
     *
     * @param algorithm the algorithm of the key
     * @param value the value read from the token, or null if the token
     *        does not reveal it; it is copied
     * @exception NullPointerException if the algorithm is null
     */
    PKCS11SecretKey(String algorithm, byte[] value) {
        if (algorithm == null) {
            throw new NullPointerException("algorithm must not be null");
        }
        this.algorithm = algorithm;
        // The caller's array is cloned, so later changes to it cannot alter the key; a null value
        // stays null and leaves the key with no encoded form.
        this.value = value == null ? null : value.clone();
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /** Returns "RAW", or null if the token handed over no value. */
    public String getFormat() {
        return value == null ? null : "RAW";
    }

    /** Returns a copy of the value, or null if the token handed over none. */
    public byte[] getEncoded() {
        // Cloned on every call, so a caller cannot change the key's own bytes.
        return value == null ? null : value.clone();
    }
}

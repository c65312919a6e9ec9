package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * An RC2 key: 1 to 128 bytes, as RFC 2268 allows.
 */
final class RC2SecretKey implements SecretKey {

    static final long serialVersionUID = 6471094732841536329L;

    private final byte[] key;

    /**
     * Creates a key from a copy of all the given bytes.
     *
     * @param key the key material, 1 to 128 bytes
     * @exception InvalidKeyException if the material is null, empty or
     *            longer than 128 bytes
     */
    RC2SecretKey(byte[] key) throws InvalidKeyException {
        if (key == null || key.length < 1 || key.length > 128) {
            throw new InvalidKeyException("an RC2 key has 1 to 128 bytes");
        }
        this.key = key.clone();
    }

    /** Returns "RC2". */
    @Override
    public String getAlgorithm() {
        return "RC2";
    }

    /** Returns "RAW". */
    @Override
    public String getFormat() {
        return "RAW";
    }

    /** Returns a copy of the key bytes. */
    @Override
    public byte[] getEncoded() {
        return key.clone();
    }
}

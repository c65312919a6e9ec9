package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * An RC4 key: 1 to 256 bytes.
 */
final class RC4SecretKey implements SecretKey {

    static final long serialVersionUID = -2053728145637920188L;

    private final byte[] key;

    /**
     * Creates a key from a copy of all the given bytes.
     *
     * @param key the key material, 1 to 256 bytes
     * @exception InvalidKeyException if the material is null, empty or
     *            longer than 256 bytes
     */
    RC4SecretKey(byte[] key) throws InvalidKeyException {
        if (key == null || key.length < 1 || key.length > 256) {
            throw new InvalidKeyException("an RC4 key has 1 to 256 bytes");
        }
        this.key = key.clone();
    }

    /** Returns "RC4". */
    @Override
    public String getAlgorithm() {
        return "RC4";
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

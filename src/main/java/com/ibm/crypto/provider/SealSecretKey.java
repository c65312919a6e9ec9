package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * A key for the Seal stream cipher: 160 bits of raw key material.
 */
final class SealSecretKey implements SecretKey {

    private static final long serialVersionUID = 6104563373590735117L;

    /** The length of a Seal key, in bytes. */
    private static final int KEY_BYTES = 20;

    private final byte[] key;

    /**
     * Creates a key from the first 20 bytes of <code>keyBytes</code>.
     *
     * @exception InvalidKeyException if fewer than 20 bytes are given
     */
    SealSecretKey(byte[] keyBytes) throws InvalidKeyException {
        if (keyBytes == null) {
            throw new InvalidKeyException("missing key material");
        }
        if (keyBytes.length < KEY_BYTES) {
            throw new InvalidKeyException("a Seal key is " + KEY_BYTES
                + " bytes long, not " + keyBytes.length);
        }
        key = new byte[KEY_BYTES];
        System.arraycopy(keyBytes, 0, key, 0, KEY_BYTES);
    }

    @Override
    public String getAlgorithm() {
        return "Seal";
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    /** Returns a copy of the key material. */
    @Override
    public byte[] getEncoded() {
        return key.clone();
    }
}

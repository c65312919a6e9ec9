package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * A DES key: 8 bytes with odd parity.
 */
final class DESKey implements SecretKey {

    static final long serialVersionUID = 3815432618724839301L;

    private final byte[] key;

    /**
     * Creates a key from the first 8 bytes of the given material; the
     * parity bits of the copy are set to odd parity.
     *
     * @param key the key material, at least 8 bytes
     * @exception InvalidKeyException if the material is null or shorter
     *            than 8 bytes
     */
    DESKey(byte[] key) throws InvalidKeyException {
        if (key == null || key.length < 8) {
            throw new InvalidKeyException("a DES key needs 8 bytes");
        }
        this.key = Arrays.copyOf(key, 8);
        DESKeyGenerator.setParityBits(this.key, 0);
    }

    /** Returns "DES". */
    @Override
    public String getAlgorithm() {
        return "DES";
    }

    /** Returns "RAW". */
    @Override
    public String getFormat() {
        return "RAW";
    }

    /** Returns a copy of the 8 key bytes. */
    @Override
    public byte[] getEncoded() {
        return key.clone();
    }
}

package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.spec.SecretKeySpec;

/**
 * A DES key: 8 bytes with odd parity.
 */
final class DESKey extends SecretKeySpec {

    static final long serialVersionUID = 3815432618724839301L;

    /**
     * Creates a key from the first 8 bytes of the given material; the
     * parity bits of the copy are set to odd parity.
     *
     * @param key the key material, at least 8 bytes
     * @exception InvalidKeyException if the material is null or shorter
     *            than 8 bytes
     */
    DESKey(byte[] key) throws InvalidKeyException {
        super(withParity(key, 1), "DES");
    }

    /**
     * Returns a copy of the first 8 bytes of each of <code>keys</code>
     * DES keys in the material, with odd parity.
     */
    static byte[] withParity(byte[] material, int keys) throws InvalidKeyException {
        // Null or short material is refused. Longer material is cut: 24 bytes with keys 1 keep
        // only the first 8.
        if (material == null || material.length < 8 * keys) {
            throw new InvalidKeyException("the key needs " + 8 * keys + " bytes");
        }
        // The parity is set on this copy, so the caller's array is left as it was.
        byte[] key = java.util.Arrays.copyOf(material, 8 * keys);
        for (int offset = 0; offset < key.length; offset += 8) {
            DESKeyGenerator.setParityBits(key, offset);
        }
        return key;
    }
}

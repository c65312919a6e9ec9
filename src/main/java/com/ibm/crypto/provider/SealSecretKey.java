package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.spec.SecretKeySpec;

/**
 * A key for the Seal stream cipher: 160 bits of raw key material.
 */
final class SealSecretKey extends SecretKeySpec {

    private static final long serialVersionUID = 6104563373590735117L;

    /** The length of a Seal key, in bytes. */
    private static final int KEY_BYTES = 20;

    /**
     * Creates a key from the first 20 bytes of <code>keyBytes</code>.
     *
     * @exception InvalidKeyException if fewer than 20 bytes are given
     */
    SealSecretKey(byte[] keyBytes) throws InvalidKeyException {
        // The check runs in a static helper because nothing may come before the call to the
        // superclass constructor.
        super(firstBytes(keyBytes), "Seal");
    }

    private static byte[] firstBytes(byte[] keyBytes) throws InvalidKeyException {
        if (keyBytes == null || keyBytes.length < KEY_BYTES) {
            throw new InvalidKeyException("a Seal key is " + KEY_BYTES + " bytes long");
        }
        // Bytes past the twentieth are ignored. The key holds its own array, so later changes to
        // keyBytes do not reach it.
        return java.util.Arrays.copyOf(keyBytes, KEY_BYTES);
    }
}

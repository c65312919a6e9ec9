package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.spec.SecretKeySpec;

/**
 * An RC4 key: 1 to 256 bytes.
 */
final class RC4SecretKey extends SecretKeySpec {

    static final long serialVersionUID = -2053728145637920188L;

    /**
     * Creates a key from a copy of all the given bytes.
     *
     * @param key the key material, 1 to 256 bytes
     * @exception InvalidKeyException if the material is null, empty or
     *            longer than 256 bytes
     */
    RC4SecretKey(byte[] key) throws InvalidKeyException {
        // The check runs inside the argument, so it comes before SecretKeySpec's own null and
        // empty checks.
        super(checkLength(key, 256), "RC4");
    }

    /** Returns the material if it has 1 to <code>max</code> bytes. */
    static byte[] checkLength(byte[] key, int max) throws InvalidKeyException {
        // Returns the same array it was given; RC2SecretKey uses this with a limit of 128.
        if (key == null || key.length < 1 || key.length > max) {
            throw new InvalidKeyException("the key needs 1 to " + max + " bytes");
        }
        return key;
    }
}

package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.spec.SecretKeySpec;

/**
 * An RC2 key: 1 to 128 bytes, as RFC 2268 allows.
 */
final class RC2SecretKey extends SecretKeySpec {

    static final long serialVersionUID = 6471094732841536329L;

    /**
     * Creates a key from a copy of all the given bytes.
     *
     * @param key the key material, 1 to 128 bytes
     * @exception InvalidKeyException if the material is null, empty or
     *            longer than 128 bytes
     */
    RC2SecretKey(byte[] key) throws InvalidKeyException {
        // The check runs while the argument is built, so bad material raises InvalidKeyException
        // before SecretKeySpec, which keeps its own copy, sees it.
        super(RC4SecretKey.checkLength(key, 128), "RC2");
    }
}

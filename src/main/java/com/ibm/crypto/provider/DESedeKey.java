package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.spec.SecretKeySpec;

/**
 * A triple DES key: three 8-byte DES keys, each with odd parity.
 */
final class DESedeKey extends SecretKeySpec {

    static final long serialVersionUID = -1276915389466510927L;

    /**
     * Creates a key from the first 24 bytes of the given material; the
     * parity bits of the copy are set to odd parity.
     *
     * @param key the key material, at least 24 bytes
     * @exception InvalidKeyException if the material is null or shorter
     *            than 24 bytes
     */
    DESedeKey(byte[] key) throws InvalidKeyException {
        // Each of the three 8-byte keys gets its own parity, and bytes past the 24th are dropped.
        super(DESKey.withParity(key, 3), "DESede");
    }
}

package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * A triple DES key: three 8-byte DES keys, each with odd parity.
 */
final class DESedeKey implements SecretKey {

    static final long serialVersionUID = -1276915389466510927L;

    private final byte[] key;

    /**
     * Creates a key from the first 24 bytes of the given material; the
     * parity bits of the copy are set to odd parity.
     *
     * @param key the key material, at least 24 bytes
     * @exception InvalidKeyException if the material is null or shorter
     *            than 24 bytes
     */
    DESedeKey(byte[] key) throws InvalidKeyException {
        if (key == null || key.length < 24) {
            throw new InvalidKeyException("a DESede key needs 24 bytes");
        }
        this.key = Arrays.copyOf(key, 24);
        DESKeyGenerator.setParityBits(this.key, 0);
        DESKeyGenerator.setParityBits(this.key, 8);
        DESKeyGenerator.setParityBits(this.key, 16);
    }

    /** Returns "DESede". */
    @Override
    public String getAlgorithm() {
        return "DESede";
    }

    /** Returns "RAW". */
    @Override
    public String getFormat() {
        return "RAW";
    }

    /** Returns a copy of the 24 key bytes. */
    @Override
    public byte[] getEncoded() {
        return key.clone();
    }
}

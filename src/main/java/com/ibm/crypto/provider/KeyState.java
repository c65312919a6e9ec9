package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.DESedeEngine;

/**
 * The triple DES core: the DES core with a DESede key, in the direction
 * chosen by {@link #setEncryptMode(boolean)}.
 */
final class KeyState extends DESCore {

    /** Takes a 24-byte key, or a 16-byte two-key one used as K1 K2 K1. */
    @Override
    byte[] checkKey(byte[] encoded) throws InvalidKeyException {
        // Only three-key (24 bytes) or two-key (16 bytes) DESede keys are taken.
        if (encoded.length != 24 && encoded.length != 16) {
            throw new InvalidKeyException("a DESede key must be 16 or 24 bytes long");
        }
        byte[] keyBytes = Arrays.copyOf(encoded, 24);
        // For 16 bytes, bytes 0 to 7 are copied to 16 to 23, so K3 equals K1.
        if (encoded.length == 16) {
            System.arraycopy(encoded, 0, keyBytes, 16, 8);
        }
        return keyBytes;
    }

    /**
     * The DESede engine is the block function the DES core runs.
     */
    @Override
    BlockCipher newEngine() {
        return new DESedeEngine();
    }

    /** Sets the direction of the block function, as setEncrypt does. */
    void setEncryptMode(boolean encrypt) {
        setEncrypt(encrypt);
    }
}

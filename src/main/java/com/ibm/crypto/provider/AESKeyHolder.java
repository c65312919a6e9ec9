package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.IllegalBlockSizeException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The AES core: holds an AES key and turns whole 16-byte blocks under it.
 * The key schedules of both directions are built by {@link #prepare()}.
 */
final class AESKeyHolder extends BlockEngine implements AESKeyConstants {

    private static final int BLOCK_SIZE = 16;

    private byte[] keyBytes;
    private BlockCipher encryptor;
    private BlockCipher decryptor;

    /** Tells whether a key of the given length in bytes is an AES key. */
    static boolean isValidKeyLength(int length) {
        for (int size : AES_KEYSIZES) {
            if (size == length) {
                return true;
            }
        }
        return false;
    }

    @Override
    int getBlockSize() {
        return BLOCK_SIZE;
    }

    /** Takes the key; the schedules are dropped until the next prepare(). */
    @Override
    void init(Key key) throws InvalidKeyException {
        // rawKey refuses null and non-RAW keys; the length check then lets through only 16, 24 or
        // 32 bytes.
        byte[] encoded = rawKey(key);
        if (!isValidKeyLength(encoded.length)) {
            throw new InvalidKeyException("invalid AES key length");
        }
        // Copied, so later changes to the caller's array cannot reach the schedules that prepare
        // builds.
        keyBytes = encoded.clone();
        // Dropped so that no schedule of the previous key survives; encrypt and decrypt rebuild
        // them on first use.
        encryptor = null;
        decryptor = null;
    }

    /** Builds the encryption and decryption key schedules of the key. */
    void prepare() {
        if (keyBytes == null) {
            throw new IllegalStateException("AES key not set");
        }
        encryptor = AESEngine.newInstance();
        encryptor.init(true, new KeyParameter(keyBytes));
        decryptor = AESEngine.newInstance();
        decryptor.init(false, new KeyParameter(keyBytes));
    }

    @Override
    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        // Both schedules are built on first use after init; with no key set, prepare throws
        // IllegalStateException.
        if (encryptor == null) {
            prepare();
        }
        process(encryptor, in, inOff, len, out, outOff);
    }

    @Override
    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        if (decryptor == null) {
            prepare();
        }
        process(decryptor, in, inOff, len, out, outOff);
    }
}

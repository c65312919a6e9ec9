package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.IllegalBlockSizeException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The DES core: turns whole 8-byte blocks under a DES key, in the direction
 * chosen by {@link #setEncrypt(boolean)}. Both encrypt and decrypt run the
 * block function in that direction, so a feedback mode can set it to
 * encrypting and decrypt with it.
 */
class DESCore extends BlockEngine {

    private static final int BLOCK_SIZE = 8;

    /**
     * The key bytes are kept so that a change of direction can rebuild the engine under the same
     * key.
     */
    private byte[] keyBytes;
    private boolean encrypting = true;
    private BlockCipher engine;

    @Override
    int getBlockSize() {
        return BLOCK_SIZE;
    }

    /** Takes an 8-byte DES key and builds the engine in the current direction. */
    @Override
    void init(Key key) throws InvalidKeyException {
        keyBytes = checkKey(rawKey(key));
        build();
    }

    /** Returns a copy of the key bytes if they are a key of this cipher. */
    byte[] checkKey(byte[] encoded) throws InvalidKeyException {
        if (encoded.length != 8) {
            throw new InvalidKeyException("a DES key must be 8 bytes long");
        }
        // This is a copy, so later changes to the passed array do not alter the stored key.
        return encoded.clone();
    }

    /** Returns the block function of this cipher. */
    BlockCipher newEngine() {
        return new DESEngine();
    }

    /** Sets the direction of the block function and rebuilds the engine. */
    void setEncrypt(boolean encrypt) {
        encrypting = encrypt;
        // Before init there is no key, so the direction is only recorded and used by the next
        // build.
        if (keyBytes != null) {
            build();
        }
    }

    private void build() {
        engine = newEngine();
        engine.init(encrypting, new KeyParameter(keyBytes));
    }

    @Override
    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        process(engine, in, inOff, len, out, outOff);
    }

    @Override
    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        // This is the same call as encrypt; the direction comes only from setEncrypt.
        process(engine, in, inOff, len, out, outOff);
    }
}

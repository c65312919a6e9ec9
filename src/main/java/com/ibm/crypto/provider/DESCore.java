package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.IllegalBlockSizeException;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The DES core: turns whole 8-byte blocks under a DES key, in the direction
 * chosen by {@link #setEncrypt(boolean)}. Both encrypt and decrypt run the
 * block function in that direction, so a feedback mode can set it to
 * encrypting and decrypt with it.
 */
final class DESCore extends BlockEngine {

    private static final int BLOCK_SIZE = 8;

    private byte[] keyBytes;
    private boolean encrypting = true;
    private DESEngine engine;

    @Override
    int getBlockSize() {
        return BLOCK_SIZE;
    }

    /** Takes an 8-byte DES key and builds the engine in the current direction. */
    @Override
    void init(Key key) throws InvalidKeyException {
        if (key == null || !"RAW".equalsIgnoreCase(key.getFormat())) {
            throw new InvalidKeyException("not a raw secret key");
        }
        byte[] encoded = key.getEncoded();
        if (encoded == null || encoded.length != 8) {
            throw new InvalidKeyException("a DES key must be 8 bytes long");
        }
        keyBytes = encoded.clone();
        build();
    }

    /** Sets the direction of the block function and rebuilds the engine. */
    void setEncrypt(boolean encrypt) {
        encrypting = encrypt;
        if (keyBytes != null) {
            build();
        }
    }

    private void build() {
        engine = new DESEngine();
        engine.init(encrypting, new KeyParameter(keyBytes));
    }

    @Override
    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        process(in, inOff, len, out, outOff);
    }

    @Override
    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        process(in, inOff, len, out, outOff);
    }

    private void process(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        checkBlocks(len);
        if (engine == null) {
            throw new IllegalStateException("DES key not set");
        }
        if (in == out && inOff != outOff) {
            in = Arrays.copyOfRange(in, inOff, inOff + len);
            inOff = 0;
        }
        for (int i = 0; i < len; i += BLOCK_SIZE) {
            engine.processBlock(in, inOff + i, out, outOff + i);
        }
    }
}

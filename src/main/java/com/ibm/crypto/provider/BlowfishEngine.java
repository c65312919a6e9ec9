/*
 * Implements the Blowfish block transform that the modes and ciphers drive through BlockEngine:
 * init checks a raw key and keys one library engine for each direction, and encrypt and decrypt
 * hand whole 8-byte blocks to the matching engine through process.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.IllegalBlockSizeException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The Blowfish core: turns whole 8-byte blocks under a key of 32 to 448
 * bits; encrypt encrypts and decrypt decrypts.
 */
final class BlowfishEngine extends BlockEngine {

    /**
     * getBlockSize returns this, so checkBlocks in process refuses any length that is not a
     * multiple of 8.
     */
    private static final int BLOCK_SIZE = 8;

    private BlockCipher encryptor;
    private BlockCipher decryptor;

    @Override
    int getBlockSize() {
        return BLOCK_SIZE;
    }

    /** Takes a Blowfish key of 4 to 56 bytes and builds both directions. */
    @Override
    void init(Key key) throws InvalidKeyException {
        byte[] encoded = rawKey(key);
        // 4 to 56 bytes is 32 to 448 bits. A refused key throws before either engine changes, so
        // any earlier key stays in use; before the first init the engines are null and process
        // throws IllegalStateException.
        if (encoded.length < 4 || encoded.length > 56) {
            throw new InvalidKeyException("a Blowfish key must be 32 to 448 bits long");
        }
        KeyParameter param = new KeyParameter(encoded);
        encryptor = new org.bouncycastle.crypto.engines.BlowfishEngine();
        encryptor.init(true, param);
        decryptor = new org.bouncycastle.crypto.engines.BlowfishEngine();
        decryptor.init(false, param);
    }

    @Override
    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        process(encryptor, in, inOff, len, out, outOff);
    }

    @Override
    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        process(decryptor, in, inOff, len, out, outOff);
    }
}

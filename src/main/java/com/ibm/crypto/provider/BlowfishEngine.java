package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.IllegalBlockSizeException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The Blowfish core: turns whole 8-byte blocks under a key of 32 to 448
 * bits; encrypt encrypts and decrypt decrypts.
 */
final class BlowfishEngine extends BlockEngine {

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
        if (key == null || !"RAW".equalsIgnoreCase(key.getFormat())) {
            throw new InvalidKeyException("not a raw secret key");
        }
        byte[] encoded = key.getEncoded();
        if (encoded == null || encoded.length < 4 || encoded.length > 56) {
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

    private void process(BlockCipher engine, byte[] in, int inOff, int len,
        byte[] out, int outOff) throws IllegalBlockSizeException {
        checkBlocks(len);
        if (engine == null) {
            throw new IllegalStateException("Blowfish key not set");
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

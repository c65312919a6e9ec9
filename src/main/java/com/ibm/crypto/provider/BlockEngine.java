package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.BlockCipher;

/**
 * A block transform that the ciphers drive: either a cipher core, which
 * turns whole blocks under its key, or a mode of operation wrapped around
 * a core.
 */
abstract class BlockEngine {

    /** Returns the block size of the core, in bytes. */
    abstract int getBlockSize();

    /** Sets the key; a core refuses a key of the wrong type or size. */
    abstract void init(Key key) throws InvalidKeyException;

    /** Sets the key and the initial vector of a feedback mode. */
    void init(Key key, IvParameterSpec iv)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        // A core takes no initial vector; it must be overridden to accept one.
        throw new InvalidAlgorithmParameterException("no IV is used by " + getClass().getName());
    }

    /**
     * initWithIv, setKey and setKeyAndIv are final aliases of init, so a subclass changes them
     * only through init.
     */
    final void initWithIv(Key key, IvParameterSpec iv)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        init(key, iv);
    }

    final void setKey(Key key) throws InvalidKeyException {
        init(key);
    }

    final void setKeyAndIv(Key key, IvParameterSpec iv)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        init(key, iv);
    }

    /** Encrypts len bytes, a multiple of the block size for a core. */
    abstract void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException;

    /** Decrypts len bytes, a multiple of the block size for a core. */
    abstract void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException;

    /** Encrypts the last bytes of a message. */
    void encryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        // By default the last bytes are not treated apart, so a core still needs a whole number of
        // blocks here.
        encrypt(in, inOff, len, out, outOff);
    }

    /** Decrypts the last bytes of a message. */
    void decryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        decrypt(in, inOff, len, out, outOff);
    }

    /** Returns the bytes of a raw secret key, or refuses any other key. */
    static byte[] rawKey(Key key) throws InvalidKeyException {
        // Only a key whose format is RAW, in any letter case, is read. A null format or a null
        // encoding is refused like a null key.
        byte[] encoded = key == null || !"RAW".equalsIgnoreCase(key.getFormat()) ? null : key.getEncoded();
        if (encoded == null) {
            throw new InvalidKeyException("not a raw secret key");
        }
        return encoded;
    }

    /**
     * Runs a block function over len bytes, a whole number of blocks; the
     * input may overlap the output.
     */
    final void process(BlockCipher engine, byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        checkBlocks(len);
        if (engine == null) {
            throw new IllegalStateException("no key is set");
        }
        // When in and out are one array at different offsets, writing one block could overwrite
        // input not yet read, so the input is copied first. With equal offsets, each block's
        // output covers only its own input.
        if (in == out && inOff != outOff) {
            in = Arrays.copyOfRange(in, inOff, inOff + len);
            inOff = 0;
        }
        // checkBlocks has made len a whole number of blocks, so no block is cut short.
        for (int i = 0; i < len; i += getBlockSize()) {
            engine.processBlock(in, inOff + i, out, outOff + i);
        }
    }

    /** Checks that len is a whole number of blocks. */
    final void checkBlocks(int len) throws IllegalBlockSizeException {
        // A length of zero passes and nothing is processed.
        if (len % getBlockSize() != 0) {
            throw new IllegalBlockSizeException("input length " + len
                + " is not a multiple of " + getBlockSize() + " bytes");
        }
    }
}

/*
 * Runs electronic codebook mode by passing the whole range to the core in one call once
 * checkBlocks accepts its length, so no feedback register is read or changed between blocks.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.IllegalBlockSizeException;

/**
 * Electronic codebook mode: each block goes through the core on its own.
 */
final class ECBEngine extends FeedbackCipher {

    void init(Key key) throws InvalidKeyException {
        core.init(key);
    }

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        // The check runs before the core does, so the core never sees a length that checkBlocks
        // rejects.
        checkBlocks(len);
        core.encrypt(in, inOff, len, out, outOff);
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        checkBlocks(len);
        core.decrypt(in, inOff, len, out, outOff);
    }
}

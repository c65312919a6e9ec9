/*
 * Implements cipher block chaining over a core: register holds the chaining block and is updated
 * after every block, so successive calls continue one chain.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Cipher block chaining: each plaintext block is xored with the previous
 * ciphertext block before it goes through the core.
 */
class CBCEngine extends FeedbackCipher {

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        checkBlocks(len);
        int size = getBlockSize();
        for (int done = 0; done < len; done += size) {
            for (int i = 0; i < size; i++) {
                // The plaintext is xored into register in place, register is encrypted into out,
                // and that ciphertext is copied back as the next chaining block.
                register[i] ^= in[inOff + done + i];
            }
            core.encrypt(register, 0, size, out, outOff + done);
            System.arraycopy(out, outOff + done, register, 0, size);
        }
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        checkBlocks(len);
        int size = getBlockSize();
        byte[] cipherBlock = new byte[size];
        for (int done = 0; done < len; done += size) {
            // The ciphertext block is saved first because out may be the same array as in, and it
            // must still become the next register after out is overwritten.
            System.arraycopy(in, inOff + done, cipherBlock, 0, size);
            core.decrypt(cipherBlock, 0, size, out, outOff + done);
            for (int i = 0; i < size; i++) {
                out[outOff + done + i] ^= register[i];
            }
            System.arraycopy(cipherBlock, 0, register, 0, size);
        }
    }
}

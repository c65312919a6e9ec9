/*
 * Encrypts and decrypts whole blocks in PCBC mode over FeedbackCipher's core and register. Each
 * block is xored with the register before encryption or after decryption, and the register then
 * becomes that block's plaintext xor ciphertext, so any change alters all later blocks.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Propagating cipher block chaining: the register carries the xor of the
 * last plaintext and ciphertext blocks.
 */
final class PCBCEngine extends FeedbackCipher {

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        checkBlocks(len);
        int size = getBlockSize();
        byte[] plainBlock = new byte[size];
        for (int done = 0; done < len; done += size) {
            System.arraycopy(in, inOff + done, plainBlock, 0, size);
            for (int i = 0; i < size; i++) {
                register[i] ^= plainBlock[i];
            }
            core.encrypt(register, 0, size, out, outOff + done);
            for (int i = 0; i < size; i++) {
                // This runs after the core writes out, since it needs this block's ciphertext.
                register[i] = (byte) (plainBlock[i] ^ out[outOff + done + i]);
            }
        }
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        checkBlocks(len);
        int size = getBlockSize();
        byte[] cipherBlock = new byte[size];
        for (int done = 0; done < len; done += size) {
            System.arraycopy(in, inOff + done, cipherBlock, 0, size);
            core.decrypt(cipherBlock, 0, size, out, outOff + done);
            for (int i = 0; i < size; i++) {
                out[outOff + done + i] ^= register[i];
                // cipherBlock was copied before decrypting, so in-place use with in equal to out
                // still sees the ciphertext here.
                register[i] = (byte) (out[outOff + done + i] ^ cipherBlock[i]);
            }
        }
    }
}

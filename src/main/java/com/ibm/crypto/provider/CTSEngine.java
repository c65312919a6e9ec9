package com.ibm.crypto.provider;

/**
 * Counter mode, as the ciphers use this engine: the core encrypts a counter
 * block that starts at the initial vector and grows by one for each block,
 * and the data is xored with it; the last block may be short. The callers
 * always run it in the encrypting direction, and decrypting is the same.
 */
class CTSEngine extends FeedbackCipher {

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff) {
        int size = getBlockSize();
        for (int done = 0; done < len; done += size) {
            byte[] stream = encryptRegister();
            // The done + i < len test lets the last block be short; its unused stream bytes are
            // discarded.
            for (int i = 0; i < size && done + i < len; i++) {
                out[outOff + done + i] = (byte) (in[inOff + done + i] ^ stream[i]);
            }
            // Adds one to the register as a big-endian number. A byte that wraps to zero carries
            // into the next byte up, so ..00 FF becomes ..01 00.
            for (int i = size - 1; i >= 0 && ++register[i] == 0; i--) {
                // carry into the next byte up
            }
        }
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff) {
        encrypt(in, inOff, len, out, outOff);
    }
}

package com.ibm.crypto.provider;

/**
 * Cipher feedback with a segment of 1 to block size bytes: the core
 * encrypts the register, the segment is xored with it, and the ciphertext
 * segment is shifted into the register. The last segment may be short.
 */
class CFBEngine extends FeedbackCipher {

    private final int segment;

    CFBEngine(int segment) {
        this.segment = segment;
    }

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff) {
        crypt(in, inOff, len, out, outOff, false);
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff) {
        crypt(in, inOff, len, out, outOff, true);
    }

    private void crypt(byte[] in, int inOff, int len, byte[] out, int outOff,
                       boolean decrypting) {
        byte[] cipherSegment = new byte[segment];
        for (int done = 0; done < len; done += segment) {
            int count = Math.min(segment, len - done);
            byte[] stream = encryptRegister();
            for (int i = 0; i < count; i++) {
                byte input = in[inOff + done + i];
                out[outOff + done + i] = (byte) (input ^ stream[i]);
                // The register always takes ciphertext: the output when encrypting, the input when
                // decrypting.
                cipherSegment[i] = decrypting ? input : out[outOff + done + i];
            }
            // Shifts the register left by one segment and appends the ciphertext. For example, a
            // 16-byte register with a 4-byte segment keeps bytes 4 to 15 and gets the new 4 bytes
            // at the end.
            System.arraycopy(register, segment, register, 0, register.length - segment);
            System.arraycopy(cipherSegment, 0, register, register.length - segment, segment);
        }
    }
}

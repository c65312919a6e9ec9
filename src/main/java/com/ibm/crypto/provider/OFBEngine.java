package com.ibm.crypto.provider;

/**
 * Output feedback with a segment of 1 to block size bytes: the core
 * encrypts the register into a key stream, whose segment is xored with the
 * data and shifted back into the register. Both directions are the same.
 */
class OFBEngine extends FeedbackCipher {

    private final int segment;

    OFBEngine(int segment) {
        this.segment = segment;
    }

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff) {
        // The last segment may be shorter than segment bytes; only count bytes of the stream are
        // used.
        for (int done = 0; done < len; done += segment) {
            int count = Math.min(segment, len - done);
            byte[] stream = encryptRegister();
            for (int i = 0; i < count; i++) {
                out[outOff + done + i] = (byte) (in[inOff + done + i] ^ stream[i]);
            }
            // The register moves left by segment bytes and the whole stream segment fills its end;
            // with a 16-byte register and segment 8, bytes 8 to 15 move to 0 to 7.
            System.arraycopy(register, segment, register, 0, register.length - segment);
            System.arraycopy(stream, 0, register, register.length - segment, segment);
        }
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff) {
        // Both directions xor with the same key stream, so decrypting is encrypting.
        encrypt(in, inOff, len, out, outOff);
    }
}

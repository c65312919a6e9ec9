/*
 * Adds and strips PKCS #5 padding for one block size: padLength says how many bytes to add,
 * padWithLen writes them, and unpad checks them and returns the data length before them, or -1
 * when they are malformed.
 */
package com.ibm.crypto.provider;

import javax.crypto.ShortBufferException;

/**
 * PKCS #5 padding: 1 to block size bytes, each holding the padding length.
 */
class PKCS5Padding implements Padding {

    private final int blockSize;

    PKCS5Padding(int blockSize) {
        this.blockSize = blockSize;
    }

    public int padLength(int len) {
        // An aligned length still gets a whole block: with blockSize 8, len 16 gives 8 and len 13
        // gives 3.
        return blockSize - len % blockSize;
    }

    public void padWithLen(byte[] buf, int off, int len) throws ShortBufferException {
        if (buf == null || off + len > buf.length) {
            throw new ShortBufferException("no room for " + len + " bytes of padding");
        }
        java.util.Arrays.fill(buf, off, off + len, (byte) len);
    }

    public int unpad(byte[] buf, int off, int len) {
        if (len == 0) {
            return -1;
        }
        int pad = buf[off + len - 1] & 0xff;
        if (pad < 1 || pad > blockSize || pad > len) {
            return -1;
        }
        for (int i = len - pad; i < len; i++) {
            if ((buf[off + i] & 0xff) != pad) {
                return -1;
            }
        }
        return len - pad;
    }
}

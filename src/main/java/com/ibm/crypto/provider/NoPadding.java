/*
 * Padding that adds and strips nothing: padLength is zero and unpad returns len unchanged.
 */
package com.ibm.crypto.provider;

import javax.crypto.ShortBufferException;

/**
 * No padding: the data must fill whole blocks by itself.
 */
class NoPadding implements Padding {

    NoPadding() {
    }

    /**
     * The block size is ignored.
     */
    NoPadding(int blockSize) {
    }

    public int padLength(int len) {
        return 0;
    }

    public void padWithLen(byte[] buf, int off, int len) throws ShortBufferException {
        // Since no bytes are written, any nonzero length is refused.
        if (len != 0) {
            throw new ShortBufferException("no padding is added");
        }
    }

    public int unpad(byte[] buf, int off, int len) {
        return len;
    }
}

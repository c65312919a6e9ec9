package com.ibm.crypto.provider;

import javax.crypto.ShortBufferException;

/**
 * A padding scheme for the block ciphers.
 */
interface Padding {

    /** Returns how many bytes of padding follow len bytes of data. */
    int padLength(int len);

    /** Writes len bytes of padding into buf at off. */
    void padWithLen(byte[] buf, int off, int len) throws ShortBufferException;

    /**
     * Returns the length of the len bytes at off without their padding,
     * or -1 if the padding is not well formed.
     */
    int unpad(byte[] buf, int off, int len);
}

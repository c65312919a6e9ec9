/*
 * Stands in for the channel framework's buffer helpers
 * (com.ibm.wsspi.buffermgmt.WsByteBufferUtils), over the heap WsByteBuffer
 * stand-in.
 */
package com.ibm.wsspi.buffermgmt;

public class WsByteBufferUtils {

    private WsByteBufferUtils() {
    }

    /** The remaining bytes of all the buffers in one array; positions stay as they are. */
    public static byte[] asByteArray(WsByteBuffer[] buffers) {
        byte[] bytes = new byte[lengthOf(buffers)];
        int offset = 0;
        for (WsByteBuffer b : buffers) {
            int n = b.remaining();
            b.duplicate().get(bytes, offset, n);
            offset += n;
        }
        return bytes;
    }

    /** Releases every buffer of the array. */
    public static void releaseBufferArray(WsByteBuffer[] buffers) {
        for (WsByteBuffer b : buffers) {
            if (b != null) {
                b.release();
            }
        }
    }

    /** Flips every buffer of the array. */
    public static void flip(WsByteBuffer[] buffers) {
        for (WsByteBuffer b : buffers) {
            b.flip();
        }
    }

    /** The remaining bytes of all the buffers in one array. */
    public static int lengthOf(WsByteBuffer[] buffers) {
        int length = 0;
        for (WsByteBuffer b : buffers) {
            length += b.remaining();
        }
        return length;
    }
}

package com.ibm.jtc.orb.nio;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/**
 * Moves through the buffers of a {@link BufferHandler}.
 */
public final class BufferHandlerHelper {

    private BufferHandlerHelper() {
    }

    /**
     * Skips n bytes, going on into the following buffers, and returns how many
     * were skipped: fewer than n when the handler runs out of data. A negative
     * n goes back that many bytes.
     */
    public static int skip(BufferHandler handler, int n) {
        // A negative n comes back unchanged. The return value does not check how far moveBack
        // could actually go.
        if (n < 0) {
            handler.moveBack(-n);
            return n;
        }
        int skipped = 0;
        while (skipped < n) {
            // null means every buffer is read, and the loop ends with fewer than n bytes skipped.
            WsByteBuffer b = handler.getNextBuffer(n - skipped);
            if (b == null) {
                break;
            }
            // Limiting the step to remaining() keeps the position from passing the limit.
            int step = Math.min(b.remaining(), n - skipped);
            b.position(b.position() + step);
            skipped += step;
        }
        return skipped;
    }
}

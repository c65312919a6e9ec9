package com.ibm.CORBA.nio;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.IOException;

/**
 * Where a CDR output stream gets its buffers from and sends its fragments to.
 * This one hands out heap buffers and is bound to no connection.
 */
public class Sink {

    /**
     * A buffer of at least size bytes. The capacity is rounded up to a multiple
     * of 8 so that a buffer filled to its end leaves the stream 8-byte aligned.
     */
    public WsByteBuffer getBuffer(int size) {
        // 13 gives (13 + 7) & ~7 = 16, 16 stays 16 and 0 stays 0, so a buffer is never smaller
        // than asked.
        return WsByteBuffer.allocate((size + 7) & ~7);
    }

    /**
     * Sends a fragment of a message.
     *
     * @throws IOException always, as there is no connection to send it on
     */
    public void send(WsByteBuffer[] fragment) throws IOException {
        throw new IOException("No connection to send a fragment on");
    }
}

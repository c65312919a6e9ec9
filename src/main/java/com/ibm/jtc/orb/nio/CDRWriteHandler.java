package com.ibm.jtc.orb.nio;

import com.ibm.CORBA.nio.Sink;

import java.io.IOException;

import org.omg.CORBA.ORB;

/**
 * Write handler of a CDR output stream: takes its buffers from a {@link Sink}
 * and sends completed fragments through it.
 */
public class CDRWriteHandler extends WriteBufferHandler {

    private final Sink sink;

    private final int bufferSize;

    public CDRWriteHandler(ORB orb, Sink sink, int bufferSize) {
        super(orb);
        this.sink = sink;
        this.bufferSize = bufferSize;
        // The handler holds a buffer from construction onward, so available() and flush() always
        // have a current buffer.
        addNextBuffer(sink.getBuffer(bufferSize));
    }

    /**
     * Sends what has been written as a fragment and goes on writing in a new
     * buffer; the stream position keeps counting from where it was.
     */
    public void flush() throws IOException {
        // Sent before releaseBuffer, while the views still refer to buffers the handler holds.
        sink.send(getFlippedBuffers());
        // This must be read before releaseBuffer, which sets base back to zero.
        int written = getStreamPosition();
        releaseBuffer();
        // After flushing 512 bytes, the next byte written is at stream position 512.
        base = written;
        addNextBuffer(sink.getBuffer(bufferSize));
    }
}

package com.ibm.jtc.orb.nio;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.IOException;
import java.io.OutputStream;

import org.omg.CORBA.ORB;

/**
 * Writes a stream into a sequence of buffers. Only the last buffer is written
 * to; the ones before it are full. The stream position counts the bytes
 * written.
 */
public class WriteBufferHandler extends BufferHandler {

    protected WriteBufferHandler(ORB orb) {
        // A write handler has no connection.
        super(orb, null);
    }

    /**
     * Appends an empty buffer and makes it the one written to.
     */
    public void addNextBuffer(WsByteBuffer buffer) {
        if (buffers.length > 0) {
            // The bytes written to the outgoing buffer move into base. Its position, not its
            // limit, marks how far it was written.
            base += buffers[index].position() - starts[index];
        }
        add(buffer);
        // The new buffer always becomes the one written to.
        index = buffers.length - 1;
    }

    /**
     * Room left in the current buffer.
     */
    public int available() {
        // Needs a buffer; on a handler that holds none, buffers[index] is out of range.
        return buffers[index].remaining();
    }

    /**
     * Bytes written.
     */
    @Override
    public int getSize() {
        // For buffers being written, the limits mark capacity rather than data, so the size is the
        // stream position.
        return getStreamPosition();
    }

    /**
     * Views of the buffers that read what has been written; writing goes on
     * unaffected.
     */
    @Override
    public WsByteBuffer[] getFlippedBuffers() {
        return flipped(false);
    }

    /**
     * As {@link #getFlippedBuffers()}, but the views cannot be written to.
     */
    public WsByteBuffer[] getFlippedReadOnlyBuffers() {
        return flipped(true);
    }

    private WsByteBuffer[] flipped(boolean readOnly) {
        WsByteBuffer[] views = new WsByteBuffer[buffers.length];
        for (int i = 0; i < buffers.length; i++) {
            WsByteBuffer view = readOnly ? buffers[i].asReadOnlyBuffer() : buffers[i].duplicate();
            // flip makes the limit the written position; position(starts[i]) then skips the bytes
            // before the start. With start 12 and position 40, a view reads 28 bytes.
            views[i] = view.flip().position(starts[i]);
        }
        return views;
    }

    /**
     * Writes the bytes written so far to out.
     */
    public void flushTo(OutputStream out) throws IOException {
        out.write(WsByteBufferUtils.asByteArray(getFlippedBuffers()));
    }

    /**
     * Writes the bytes written so far to os as an octet sequence: the length,
     * then the bytes.
     */
    public void flushTo(org.omg.CORBA.portable.OutputStream os) {
        byte[] bytes = WsByteBufferUtils.asByteArray(getFlippedBuffers());
        // The length goes first as a ulong, as an octet sequence requires.
        os.write_ulong(bytes.length);
        os.write_octet_array(bytes, 0, bytes.length);
    }
}

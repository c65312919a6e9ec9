package com.ibm.jtc.orb.nio;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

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
        super(orb, null);
    }

    /**
     * Appends an empty buffer and makes it the one written to.
     */
    public void addNextBuffer(WsByteBuffer buffer) {
        if (buffers.length > 0) {
            base += buffers[index].position() - starts[index];
        }
        add(buffer);
        index = buffers.length - 1;
    }

    /**
     * Room left in the current buffer.
     */
    public int available() {
        return buffers[index].remaining();
    }

    /**
     * Bytes written.
     */
    @Override
    public int getSize() {
        return getStreamPosition();
    }

    /**
     * Views of the buffers that read what has been written; writing goes on
     * unaffected.
     */
    @Override
    public WsByteBuffer[] getFlippedBuffers() {
        WsByteBuffer[] views = new WsByteBuffer[buffers.length];
        for (int i = 0; i < buffers.length; i++) {
            views[i] = flip(buffers[i].duplicate(), i);
        }
        return views;
    }

    /**
     * As {@link #getFlippedBuffers()}, but the views cannot be written to.
     */
    public WsByteBuffer[] getFlippedReadOnlyBuffers() {
        WsByteBuffer[] views = new WsByteBuffer[buffers.length];
        for (int i = 0; i < buffers.length; i++) {
            views[i] = flip(buffers[i].asReadOnlyBuffer(), i);
        }
        return views;
    }

    private WsByteBuffer flip(WsByteBuffer view, int i) {
        return view.flip().position(starts[i]);
    }

    /**
     * Writes the bytes written so far to out.
     */
    public void flushTo(OutputStream out) throws IOException {
        for (WsByteBuffer view : getFlippedBuffers()) {
            byte[] bytes = new byte[view.remaining()];
            view.get(bytes, 0, bytes.length);
            out.write(bytes);
        }
    }

    /**
     * Writes the bytes written so far to os as an octet sequence: the length,
     * then the bytes.
     */
    public void flushTo(org.omg.CORBA.portable.OutputStream os) {
        os.write_ulong(getSize());
        for (WsByteBuffer view : getFlippedBuffers()) {
            byte[] bytes = new byte[view.remaining()];
            view.get(bytes, 0, bytes.length);
            os.write_octet_array(bytes, 0, bytes.length);
        }
    }
}

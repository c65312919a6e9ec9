package com.ibm.jtc.orb.nio;

import com.ibm.rmi.iiop.Connection;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.nio.ByteOrder;
import java.util.Arrays;

import org.omg.CORBA.ORB;

/**
 * Reads a stream held in a sequence of buffers. Each buffer holds the bytes
 * from its position when it was added up to its limit; the stream position
 * counts the bytes read over all of them.
 */
public abstract class BufferHandler {

    /**
     * Shared by every handler that holds no buffers. An empty array has no element to change, so
     * sharing it between handlers does no harm.
     */
    private static final WsByteBuffer[] NO_BUFFERS = new WsByteBuffer[0];

    private final ORB orb;

    private final Connection connection;

    WsByteBuffer[] buffers = NO_BUFFERS;

    /**
     * Position of each buffer when it was added.
     */
    int[] starts = new int[0];

    /**
     * Index of the current buffer.
     */
    int index;

    /**
     * Stream bytes held by the buffers before the current one.
     */
    int base;

    /**
     * Byte order given to the buffers, null until one is set.
     */
    private ByteOrder order;

    protected BufferHandler(ORB orb, Connection connection) {
        this.orb = orb;
        this.connection = connection;
    }

    public ORB getORB() {
        return orb;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * The current buffer, null when there is none.
     */
    public WsByteBuffer getBuffer() {
        return buffers.length == 0 ? null : buffers[index];
    }

    public WsByteBuffer[] getBuffers() {
        return buffers;
    }

    void add(WsByteBuffer buffer) {
        int n = buffers.length;
        // Both arrays grow by exactly one, so buffers and starts always have the same length and
        // index i refers to the same buffer in each.
        buffers = Arrays.copyOf(buffers, n + 1);
        starts = Arrays.copyOf(starts, n + 1);
        buffers[n] = buffer;
        // Bytes before the position at add time are not part of the stream. A buffer added at
        // position 4 with limit 20 holds 16 stream bytes.
        starts[n] = buffer.position();
        // A buffer added after setByteOrder gets the same order as the ones already held.
        if (order != null) {
            buffer.order(order);
        }
    }

    /**
     * Appends buffers to read after the ones held; when the current buffer is
     * used up the first of them with data becomes current.
     */
    public void addNextBuffers(WsByteBuffer[] next) {
        for (WsByteBuffer b : next) {
            add(b);
        }
        // If the current buffer was already used up, reading moves straight on to the new data.
        skipUsedBuffers();
    }

    /**
     * Moves on to the first buffer that still holds data and returns it, or
     * null when all are read. size is the number of bytes the reader wants;
     * the buffer returned may hold fewer.
     */
    public WsByteBuffer getNextBuffer(int size) {
        if (buffers.length == 0) {
            return null;
        }
        skipUsedBuffers();
        WsByteBuffer current = buffers[index];
        return current.remaining() > 0 ? current : null;
    }

    private void skipUsedBuffers() {
        // Stops at the last buffer, so index stays valid even when every buffer is read. base
        // grows by each skipped buffer's limit minus its start.
        while (index < buffers.length - 1 && buffers[index].remaining() == 0) {
            base += buffers[index].limit() - starts[index];
            index++;
        }
    }

    /**
     * Goes back n bytes, into the buffers before the current one if need be.
     */
    void moveBack(int n) {
        while (n > 0) {
            WsByteBuffer b = buffers[index];
            // This counts the bytes read from this buffer only, from its start rather than from
            // zero.
            int read = b.position() - starts[index];
            if (read >= n) {
                b.position(b.position() - n);
                return;
            }
            // n must not exceed getStreamPosition(), or index goes below zero. The previous buffer
            // sits at its limit, so on the next pass all of it counts as read.
            b.position(starts[index]);
            n -= read;
            index--;
            base -= buffers[index].limit() - starts[index];
        }
    }

    public int getStreamPosition() {
        if (buffers.length == 0) {
            return base;
        }
        // With base 16, position 7 and start 3, the stream position is 20.
        return base + buffers[index].position() - starts[index];
    }

    /**
     * Bytes in all the buffers.
     */
    public int getSize() {
        int size = 0;
        for (int i = 0; i < buffers.length; i++) {
            size += buffers[i].limit() - starts[i];
        }
        return size;
    }

    /**
     * Views of the buffers that read the stream from its start; reading them
     * leaves this handler as it is.
     */
    public WsByteBuffer[] getFlippedBuffers() {
        WsByteBuffer[] views = new WsByteBuffer[buffers.length];
        for (int i = 0; i < buffers.length; i++) {
            views[i] = buffers[i].duplicate().position(starts[i]);
        }
        return views;
    }

    public void mark(BufferMarker marker) {
        // Needs at least one buffer; with none, buffers[index] is out of range.
        marker.set(index, buffers[index].position(), getStreamPosition());
    }

    /**
     * Goes back to a place marked before; the buffers after it are read again
     * from their start.
     */
    public void reset(BufferMarker marker) {
        index = marker.getArrayIndex();
        buffers[index].position(marker.getBufferIndex());
        for (int i = index + 1; i < buffers.length; i++) {
            buffers[i].position(starts[i]);
        }
        // base is rebuilt from the buffers before the marked one, because the marker does not
        // store it.
        base = 0;
        for (int i = 0; i < index; i++) {
            base += buffers[i].limit() - starts[i];
        }
    }

    /**
     * Sets the byte order of the buffers held and of those added later.
     */
    public void setByteOrder(ByteOrder order) {
        this.order = order;
        for (WsByteBuffer b : buffers) {
            b.order(order);
        }
    }

    /**
     * Releases the buffers; the handler holds none afterwards.
     */
    public void releaseBuffer() {
        WsByteBufferUtils.releaseBufferArray(buffers);
        // The released buffers are dropped, so nothing held afterwards refers to them.
        buffers = NO_BUFFERS;
        starts = new int[0];
        index = 0;
        base = 0;
    }
}

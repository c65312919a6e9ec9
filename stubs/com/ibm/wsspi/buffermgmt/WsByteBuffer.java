/*
 * Stands in for the channel framework's pooled byte buffer
 * (com.ibm.wsspi.buffermgmt.WsByteBuffer). This one wraps a heap
 * java.nio.ByteBuffer: allocate and wrap make one, release drops its storage.
 * Unlike java.nio, duplicate and asReadOnlyBuffer keep the byte order.
 */
package com.ibm.wsspi.buffermgmt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WsByteBuffer {

    private ByteBuffer buf;

    private WsByteBuffer(ByteBuffer buf) {
        this.buf = buf;
    }

    /** A new buffer of the given capacity, big-endian, position 0. */
    public static WsByteBuffer allocate(int capacity) {
        return new WsByteBuffer(ByteBuffer.allocate(capacity));
    }

    /** A buffer over length bytes of array from offset; big-endian. */
    public static WsByteBuffer wrap(byte[] array, int offset, int length) {
        return new WsByteBuffer(ByteBuffer.wrap(array, offset, length));
    }

    public WsByteBuffer duplicate() {
        return new WsByteBuffer(buf.duplicate().order(buf.order()));
    }

    /** A buffer over the remaining bytes of this one, sharing them, in the same byte order. */
    public WsByteBuffer slice() {
        return new WsByteBuffer(buf.slice().order(buf.order()));
    }

    public WsByteBuffer asReadOnlyBuffer() {
        return new WsByteBuffer(buf.asReadOnlyBuffer().order(buf.order()));
    }

    public WsByteBuffer flip() {
        buf.flip();
        return this;
    }

    public ByteOrder order() {
        return buf.order();
    }

    public WsByteBuffer order(ByteOrder order) {
        buf.order(order);
        return this;
    }

    public int position() {
        return buf.position();
    }

    public WsByteBuffer position(int position) {
        buf.position(position);
        return this;
    }

    public int limit() {
        return buf.limit();
    }

    public int remaining() {
        return buf.remaining();
    }

    public byte get() {
        return buf.get();
    }

    public WsByteBuffer get(byte[] dst, int offset, int length) {
        buf.get(dst, offset, length);
        return this;
    }

    public short getShort() {
        return buf.getShort();
    }

    public int getInt() {
        return buf.getInt();
    }

    public long getLong() {
        return buf.getLong();
    }

    public float getFloat() {
        return buf.getFloat();
    }

    public double getDouble() {
        return buf.getDouble();
    }

    public WsByteBuffer put(byte value) {
        buf.put(value);
        return this;
    }

    public WsByteBuffer put(int index, byte value) {
        buf.put(index, value);
        return this;
    }

    public WsByteBuffer put(byte[] src, int offset, int length) {
        buf.put(src, offset, length);
        return this;
    }

    public WsByteBuffer putShort(short value) {
        buf.putShort(value);
        return this;
    }

    public WsByteBuffer putInt(int value) {
        buf.putInt(value);
        return this;
    }

    public WsByteBuffer putInt(int index, int value) {
        buf.putInt(index, value);
        return this;
    }

    public WsByteBuffer putLong(long value) {
        buf.putLong(value);
        return this;
    }

    /** Gives the storage back; the buffer must not be used afterwards. */
    public void release() {
        buf = null;
    }
}

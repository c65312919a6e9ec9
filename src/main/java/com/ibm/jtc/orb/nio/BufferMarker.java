package com.ibm.jtc.orb.nio;

/**
 * A remembered place in the buffers of a {@link BufferHandler}: which buffer,
 * the index in it, and the stream position there.
 */
public class BufferMarker {

    /**
     * This is an index into the handler's buffers array.
     */
    private int arrayIndex;

    /**
     * This is the buffer's own position, not counted from the buffer's start.
     */
    private int bufferIndex;

    private int streamPosition;

    /**
     * Package-private, so only BufferHandler.mark sets a marker.
     */
    void set(int arrayIndex, int bufferIndex, int streamPosition) {
        this.arrayIndex = arrayIndex;
        this.bufferIndex = bufferIndex;
        this.streamPosition = streamPosition;
    }

    public int getArrayIndex() {
        return arrayIndex;
    }

    public int getBufferIndex() {
        return bufferIndex;
    }

    public int getStreamPosition() {
        return streamPosition;
    }
}

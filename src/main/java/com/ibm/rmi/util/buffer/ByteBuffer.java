package com.ibm.rmi.util.buffer;

/**
 * Byte array constants of the broker's buffers.
 */
public final class ByteBuffer {

    /**
     * Shared empty array; having no elements, its contents can never change.
     */
    public static final byte[] ZERO_BYTE_ARRAY = new byte[0];

    private ByteBuffer() {
    }
}

package com.ibm.rmi.io;

/**
 * Thrown when a value indirection points at a stream position where no
 * value has been read.
 */
public class FastIndirectionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * offset is the stream position the indirection pointed at.
     */
    public FastIndirectionException(int offset) {
        super("No value read at offset " + offset);
    }
}

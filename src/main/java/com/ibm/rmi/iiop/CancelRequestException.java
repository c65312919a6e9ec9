package com.ibm.rmi.iiop;

/**
 * Thrown when the request a stream is read for has been cancelled; readers
 * pass it on unwrapped.
 */
public class CancelRequestException extends RuntimeException {

    /**
     * An explicit id keeps the serialized form from depending on the computed default.
     */
    private static final long serialVersionUID = 0L;
}

package com.ibm.rmi.iiop;

/**
 * Thrown for a message whose header is not a GIOP header this ORB reads:
 * no "GIOP" magic, an unknown version or message type.
 */
public class GIOPVersionException extends Exception {

    /**
     * Fixed so the serialized form does not depend on the class's computed id.
     */
    private static final long serialVersionUID = 1L;

    public GIOPVersionException(String message) {
        super(message);
    }
}

package com.ibm.CORBA.channel.giop;

/**
 * Thrown when a CloseConnection message is read: the partner will send no
 * more and the connection is to be closed.
 */
public class CloseConnectionMessageException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The plug-in passes a text naming the connection the message came on.
     */
    public CloseConnectionMessageException(String message) {
        super(message);
    }
}

package com.ibm.CORBA.iiop;

import org.omg.CORBA.LocalObject;

/**
 * The client request information the ORB fills in as a request goes out and
 * its outcome comes back.
 */
public abstract class ExtendedClientRequestInfo extends LocalObject {

    /**
     * The reply received, or null when there is none.
     */
    public abstract void setReply(ClientResponse reply);

    /**
     * The exception the request ended with, for the receive_exception point.
     */
    public abstract void setException(Throwable exception);

    /**
     * The target a request is forwarded to, for the receive_other point;
     * null when the reply itself forwards.
     */
    public abstract void setLocationForward(org.omg.CORBA.Object forward);
}

package com.ibm.CORBA.iiop;

import org.omg.CORBA.LocalObject;

/**
 * The server request information the ORB fills in while it dispatches a
 * request: the outcome it is about to reply with.
 */
public abstract class ExtendedServerRequestInfo extends LocalObject {

    /**
     * The exception the reply is to carry, for the send_exception point.
     */
    public abstract void setException(Throwable exception);

    /**
     * The target a reply is to forward to, for the send_other point.
     */
    public abstract void setLocationForward(org.omg.CORBA.Object forward);
}

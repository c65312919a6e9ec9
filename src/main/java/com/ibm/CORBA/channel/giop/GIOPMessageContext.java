package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.iiop.Message;

/**
 * One message read from a GIOP channel connection, as it is passed to the
 * plug-in and routed.
 */
public interface GIOPMessageContext {

    Message getMessage();

    /**
     * The encapsulated codebase reference that goes with the message, null if none.
     */
    byte[] getSendingContextBytes();

    /**
     * The service contexts of a request or reply header, null for other messages
     * and for fragments of a message still to be completed.
     */
    ServiceContext[] getServiceContexts();

    /**
     * This tells whether the sender waits for a reply. For a one-way request, nothing is to be
     * sent back.
     */
    boolean isResponseExpected();
}

package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;

/**
 * The reply to a client request: its status, service contexts and, as a
 * stream, its body.
 */
public interface ClientResponse {

    /**
     * The status tests read nothing. getSystemException and getForwardedIOR take their value from
     * the body.
     */
    boolean isSystemException();

    /**
     * The system exception the reply carries, read from the body once.
     */
    SystemException getSystemException();

    boolean isUserException();

    /**
     * The repository id of the user exception in the body, left unread.
     */
    String peekUserExceptionId();

    boolean isLocationForward();

    /**
     * The reference the reply forwards to, read from the body once.
     */
    IOR getForwardedIOR();

    /**
     * The service context with this id, or null.
     */
    ServiceContext getServiceContext(int id);

    ServiceContext[] getServiceContextList();

    byte getGIOPMajor();

    byte getGIOPMinor();

    org.omg.CORBA.Object read_Object();

    boolean read_boolean();
}

package com.ibm.CORBA.iiop;

/**
 * What a transport asks of the ORB: the ORB's side of each new connection
 * and the settings for connecting.
 */
public interface ORBForTransports {

    /**
     * Creates the ORB's side of an outgoing connection.
     */
    ORBConnection createORBConnection();

    /**
     * Creates the ORB's side of an accepted connection.
     */
    ORBConnection createORBConnectionForServer();

    /**
     * Returns the seconds a new connection may take to open, 0 for no limit.
     */
    int getConnectTimeout();

    /**
     * Returns the local host outgoing connections are bound to, or null for any.
     */
    String getUserSpecifiedLocalHost();
}

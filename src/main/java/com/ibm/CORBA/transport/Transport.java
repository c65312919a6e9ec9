package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Delegate;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.Profile;

/**
 * A transport: it makes and keeps the connections to servers and runs the
 * listeners that take connections from clients.
 */
public abstract class Transport {

    /**
     * Returns the connection to the profile's endpoint, connecting if there is none yet.
     */
    public abstract ORBConnection getConnection(Profile profile, String operation, Delegate b);

    /**
     * Starts a listener on the port; destroyListener stops the one on that same port.
     */
    public abstract void createListener(int port);

    public abstract void destroyListener(int port);

    /**
     * Starts the listener and makes the server profile.
     */
    public abstract void initTransports();

    /**
     * Returns the server profile made by initTransports.
     */
    public abstract Profile getIIOPProfile();

    /**
     * Stops the listeners.
     */
    public abstract void shutdown();

    /**
     * Returns the IP address of the named host.
     */
    public abstract String getHostIPAddress(String name);

    /**
     * Returns the name of the local host.
     */
    public abstract String getLocalHost();

    /**
     * Any object a user of the transport wants kept on it; getTransportData returns it as it was
     * set.
     */
    public abstract void setTransportData(Object dataObj);

    public abstract Object getTransportData();
}

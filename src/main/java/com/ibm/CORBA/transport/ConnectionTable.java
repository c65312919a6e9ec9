package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.rmi.transport.ConnectionKeyImpl;

/**
 * The open connections of a transport by endpoint, one connection per
 * endpoint.
 */
public abstract class ConnectionTable extends com.ibm.rmi.transport.ConnectionTable {

    /**
     * Returns the connection for the endpoint, or null if there is none.
     */
    public abstract ORBConnection getConnection(ConnectionKeyImpl key);

    /**
     * Enters the connection for the endpoint; removeConnection takes it out again only while the
     * entry still holds this same connection.
     */
    public abstract void addConnection(ConnectionKeyImpl key, ORBConnection c);

    /**
     * Records the socket of a connection once it is connected or accepted.
     */
    public abstract void setTransportConnection(ConnectionKeyImpl key, TransportConnection tc);

    /**
     * Removes the endpoint's entry if it still holds this connection.
     */
    public abstract void removeConnection(ConnectionKeyImpl key, ORBConnection c);

    /**
     * Drops the entries whose socket has been closed.
     */
    public abstract void checkConnectionTable();
}

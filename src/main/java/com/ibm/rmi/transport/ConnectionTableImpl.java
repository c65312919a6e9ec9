/*
 * Keeps two maps keyed by endpoint: the ORB connection and the transport connection for each.
 * Every method except closeAll is synchronized on the table. removeConnection and
 * checkConnectionTable always drop an endpoint from both maps together. closeAll copies the
 * entries under the lock and then closes them outside it.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.TransportConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The connection table of the TCP transport: the ORB's connection and its
 * socket for each endpoint.
 */
public class ConnectionTableImpl extends ConnectionTable {
    private static final String CLASS = ConnectionTableImpl.class.getName();

    private final Map<ConnectionKeyImpl, ORBConnection> connections = new HashMap<>();
    private final Map<ConnectionKeyImpl, TransportConnection> sockets = new HashMap<>();

    /**
     * An empty table for the transport of the ORB.
     */
    public ConnectionTableImpl(com.ibm.CORBA.iiop.ORB orb, TCPTransport transport) {
    }

    @Override
    public synchronized ORBConnection getConnection(ConnectionKeyImpl key) {
        return connections.get(key);
    }

    @Override
    public synchronized void addConnection(ConnectionKeyImpl key, ORBConnection c) {
        connections.put(key, c);
    }

    @Override
    public synchronized void setTransportConnection(ConnectionKeyImpl key, TransportConnection tc) {
        sockets.put(key, tc);
    }

    @Override
    public synchronized void removeConnection(ConnectionKeyImpl key, ORBConnection c) {
        // This is an identity check, so removing a connection that was already replaced under the
        // same key leaves the newer entry and its socket in place.
        if (connections.get(key) == c) {
            connections.remove(key);
            sockets.remove(key);
        }
    }

    @Override
    public synchronized void checkConnectionTable() {
        // Only endpoints that have a transport connection registered can be found closed and
        // dropped here; removal goes through the iterator so the loop can go on.
        for (Iterator<Map.Entry<ConnectionKeyImpl, TransportConnection>> i = sockets.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<ConnectionKeyImpl, TransportConnection> e = i.next();
            if (e.getValue().isClosed()) {
                if (Trc.isLoggable(1024))
                    Trc.info(1024, "dropping closed connection to " + e.getKey(), CLASS, "checkConnectionTable");
                // The ORB connection is removed along with its closed socket so the two maps stay
                // in step.
                connections.remove(e.getKey());
                i.remove();
            }
        }
    }

    /**
     * Closes every connection and empties the table.
     */
    @Override
    public void closeAll() {
        List<Map.Entry<ConnectionKeyImpl, ORBConnection>> open;
        // Only the copy is made under the lock, so each close runs without holding the table lock.
        synchronized (this) {
            open = new ArrayList<>(connections.entrySet());
        }
        for (Map.Entry<ConnectionKeyImpl, ORBConnection> e : open) {
            e.getValue().close();
            // removeConnection takes the lock again, and its identity check skips any entry that
            // was replaced after the copy was made.
            removeConnection(e.getKey(), e.getValue());
        }
    }
}

package com.ibm.rmi.iiop;

import com.ibm.rmi.transport.ConnectionTableImpl;

/**
 * What the ORB asks of its transport manager beyond making connections.
 */
public interface TransportInterface {

    /**
     * Returns the table of open connections, or null if the transport keeps none.
     */
    ConnectionTableImpl getConnectionTable();
}

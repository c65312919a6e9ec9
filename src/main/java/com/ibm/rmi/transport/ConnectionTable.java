package com.ibm.rmi.transport;

/**
 * The ORB's view of the table of open connections.
 */
public abstract class ConnectionTable {

    /**
     * Closes every connection in the table.
     */
    public abstract void closeAll();
}

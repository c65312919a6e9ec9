package com.ibm.jtc.orb.iiop;

import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/**
 * The data of one message being read: the ORB and connection its streams
 * are read for.
 */
public class MessageHandler {
    private final ORB orb;
    private final Connection connection;

    /**
     * @param buffers the buffers of the message, not kept here
     */
    public MessageHandler(ORB orb, Connection connection, WsByteBuffer[] buffers) {
        // Both references are kept as given and never change. The buffers argument is not stored.
        this.orb = orb;
        this.connection = connection;
    }

    public ORB getOrb() {
        return orb;
    }

    public Connection getConnection() {
        return connection;
    }
}

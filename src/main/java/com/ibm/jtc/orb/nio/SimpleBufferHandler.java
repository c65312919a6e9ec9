package com.ibm.jtc.orb.nio;

import com.ibm.rmi.iiop.Connection;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import org.omg.CORBA.ORB;

/**
 * Reads the bytes that a given set of buffers holds from their positions to
 * their limits.
 */
public class SimpleBufferHandler extends BufferHandler {

    public SimpleBufferHandler(ORB orb, Connection connection, WsByteBuffer[] buffers) {
        super(orb, connection);
        // Buffers that hold nothing at the start are skipped right away.
        addNextBuffers(buffers);
    }
}

package com.ibm.CORBA.iiop;

import com.ibm.CORBA.transport.TransportConnection;

/**
 * The ORB's side of a connection: it reads and handles the GIOP messages
 * that arrive on the transport connection it is attached to.
 */
public abstract class ORBConnection {

    /**
     * Attaches the connected socket: on the client after connecting, on the
     * server after accepting.
     */
    public abstract void setTransportConnection(TransportConnection tc);

    /**
     * Reads one whole GIOP message and handles it; the reader thread's body.
     * @throws java.io.IOException when reading fails or the stream ends, which ends the connection
     */
    public abstract void readAndDispatch() throws java.io.IOException;

    /**
     * Closes the socket, takes the connection out of the table and fails the
     * callers still waiting on it.
     */
    public abstract void close();
}

package com.ibm.CORBA.transport;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * One connected socket of a transport, as the ORB's connection sees it.
 */
public abstract class TransportConnection {

    public abstract InputStream getInputStream();

    public abstract OutputStream getOutputStream();

    /**
     * Closes the socket, takes the connection out of the connection table and
     * stops its reader thread.
     */
    public abstract void close();

    /**
     * Returns whether the socket is closed.
     */
    public abstract boolean isClosed();

    /**
     * Host and port of the peer at the other end of the socket.
     */
    public abstract String getRemoteHost();

    public abstract int getRemotePort();
}

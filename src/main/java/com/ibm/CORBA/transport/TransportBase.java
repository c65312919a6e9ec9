package com.ibm.CORBA.transport;

import com.ibm.rmi.transport.ListenerThread;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;

/**
 * What socket transports share: the listener threads, host name look-ups and
 * the data a user of the transport leaves on it.
 */
public abstract class TransportBase extends Transport {
    private Object transportData;

    /**
     * Makes the thread that accepts connections on the server socket.
     */
    protected Thread createListenerThread(ConnectionTable table, ServerSocket ss, int acceptTimeout,
                                          boolean keepAlive, String name) {
        return new ListenerThread(this, ss, acceptTimeout, keepAlive, name);
    }

    /**
     * Makes the connection for a socket the listener accepted.
     */
    public abstract TransportConnection createTransportConnection(Socket s, Thread thread);

    @Override
    public String getHostIPAddress(String name) {
        try {
            return InetAddress.getByName(name).getHostAddress();
        } catch (UnknownHostException e) {
            // An unknown host becomes the CORBA BAD_PARAM system exception, minor code 0 and
            // COMPLETED_NO since nothing was sent; the cause keeps the UnknownHostException.
            BAD_PARAM bp = new BAD_PARAM(e.toString(), 0, CompletionStatus.COMPLETED_NO);
            bp.initCause(e);
            throw bp;
        }
    }

    @Override
    public String getLocalHost() {
        try {
            // Returns the host name, not an address as getHostIPAddress does.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // When the local name cannot be resolved, the loopback address in text form is
            // returned instead, so the result is never null.
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    @Override
    public void setTransportData(Object dataObj) {
        transportData = dataObj;
    }

    @Override
    public Object getTransportData() {
        return transportData;
    }
}

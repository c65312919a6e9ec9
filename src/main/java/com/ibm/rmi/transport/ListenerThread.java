package com.ibm.rmi.transport;

import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportBase;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Accepts connections on a server socket and hands each to the transport,
 * until shut down.
 */
public class ListenerThread extends Thread {
    private static final String CLASS = ListenerThread.class.getName();

    private final TransportBase transport;
    private final ServerSocket serverSocket;
    private final int acceptTimeout;
    private final boolean keepAlive;
    private volatile boolean shutdownPending;

    /**
     * @param acceptTimeout milliseconds after which accept gives up and checks for shutdown, 0 for none
     * @param keepAlive whether accepted sockets send keep-alive probes
     */
    public ListenerThread(TransportBase transport, ServerSocket serverSocket, int acceptTimeout,
                          boolean keepAlive, String name) {
        super(name);
        this.transport = transport;
        this.serverSocket = serverSocket;
        this.acceptTimeout = acceptTimeout;
        this.keepAlive = keepAlive;
    }

    @Override
    public void run() {
        try {
            // With a timeout set, accept returns periodically so the loop re-checks
            // shutdownPending. A value of 0 makes accept wait until a client arrives or the socket
            // is closed.
            serverSocket.setSoTimeout(acceptTimeout);
            while (!shutdownPending) {
                Socket s;
                try {
                    s = serverSocket.accept();
                } catch (SocketTimeoutException e) {
                    // A timeout is not an error: loop round and test the flag again.
                    continue;
                }
                try {
                    s.setKeepAlive(keepAlive);
                    // Accepted sockets always have Nagle's algorithm off, like sockets made by
                    // connect.
                    s.setTcpNoDelay(true);
                    if (Trc.isLoggable(1024))
                        Trc.info(1024, "accepted " + s, CLASS, "run");
                    // A failure for one socket closes only that socket; the listener keeps
                    // accepting. Only an IOException from the server socket itself ends the loop.
                    transport.createTransportConnection(s, this);
                } catch (IOException e) {
                    Trc.ffdc(e, CLASS, "run");
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (IOException e) {
            // closing the server socket on shutdown ends accept with an exception
            if (!shutdownPending)
                Trc.ffdc(e, CLASS, "run");
        } finally {
            // Runs however the loop ends, so the port is always released.
            closeServerSocket();
        }
    }

    /**
     * Marks the listener for shutdown; shutting down closes the server socket,
     * which ends a waiting accept, and waits for the listener to end.
     */
    public void setShutdownPending(boolean pending) {
        // Set before closing, so the exception that closing raises in accept is taken as shutdown
        // and not reported.
        shutdownPending = pending;
        if (pending) {
            closeServerSocket();
            // a socket closed while accept waits on it closes once accept has returned
            if (Thread.currentThread() != this) {
                try {
                    // Skipped when the listener shuts itself down, since a thread cannot wait for
                    // itself. Waits at most 5000 ms, so the listener may still be running on
                    // return.
                    join(5000);
                } catch (InterruptedException e) {
                    // Keeps the caller's interrupt status for its own code to see.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private void closeServerSocket() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            Trc.ffdc(e, CLASS, "closeServerSocket");
        }
    }
}

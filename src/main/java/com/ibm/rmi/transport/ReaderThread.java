package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.ras.Trc;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads the messages of one connection until it ends or is shut down; a
 * failed read closes the connection.
 */
public class ReaderThread extends Thread {
    private static final String CLASS = ReaderThread.class.getName();
    /**
     * Shared by all readers so every thread name gets its own number. No separator is added, so
     * name "x" gives "xreader=1", then "xreader=2".
     */
    private static final AtomicInteger count = new AtomicInteger();

    private final ORBConnection conn;

    /**
     * Set when the connection no longer needs reading.
     */
    volatile boolean shutdown;

    public ReaderThread(ThreadGroup group, ORBConnection conn, String name) {
        // Readers made with a group run in that group, such as the ORB's.
        super(group, name + "reader=" + count.incrementAndGet());
        this.conn = conn;
    }

    public ReaderThread(ORBConnection conn, String name) {
        super(name + "reader=" + count.incrementAndGet());
        this.conn = conn;
    }

    @Override
    public void run() {
        try {
            // Checked only between messages; a reader blocked in a read ends when that read fails,
            // as when the socket is closed.
            while (!shutdown) {
                conn.readAndDispatch();
            }
        } catch (IOException e) {
            if (Trc.isLoggable(1024))
                Trc.info(1024, "connection ended: " + e, CLASS, "run");
            // a close that stopped this reader has already closed the connection
            if (!shutdown) {
                conn.close();
            }
        }
    }
}

package com.ibm.CORBA.iiop;

import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.transport.ConnectionTableImpl;
import com.ibm.rmi.transport.ReaderPoolImpl;
import com.ibm.rmi.transport.TCPTransport;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The broker's ORB, the class that org.omg.CORBA.ORBClass and
 * org.omg.CORBA.ORBSingletonClass name.
 *
 * <p>Transport settings: com.ibm.CORBA.ListenerPort (0, any free port),
 * com.ibm.CORBA.ServerHost (the host put in the IORs of served objects: the
 * LocalHost setting if given, else this machine's address, else 127.0.0.1),
 * com.ibm.CORBA.ServerKeepAlive (false, keep-alive on accepted sockets) and
 * com.ibm.CORBA.ServerSocketQueueDepth (0, the system's backlog).
 */
public class ORB extends com.ibm.rmi.iiop.ORB {

    /** When this class was loaded; part of the names of the ORB's threads. */
    public static final long orbLoadTime = System.currentTimeMillis();

    /**
     * Counts the ORBs made in this process. Each ORB gets the next number, starting at 1.
     */
    private static final AtomicInteger instances = new AtomicInteger();

    /** Number of this ORB among those made in this process. */
    public final int thisInstanceNumber = instances.incrementAndGet();

    /**
     * This is the group of the thread that ran the constructor, since field initializers run then.
     */
    private final ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();

    private int listenerPort;

    private String serverHost;

    private boolean serverKeepAlive;

    private int socketQueueDepth;

    private ReaderPoolImpl readerPool;

    public ORB() {
        // Runs after the field initializers of this class, so the settings land in fields that are
        // already set up.
        configure();
    }

    @Override
    protected void configure() {
        // The base ORB's settings are read before these.
        super.configure();
        listenerPort = intSetting("com.ibm.CORBA.ListenerPort", 0);
        serverHost = getProperty("com.ibm.CORBA.ServerHost");
        // Without a ServerHost setting, the LocalHost setting is used. If that is null too,
        // getORBServerHost chooses on first use.
        if (serverHost == null) {
            serverHost = getUserSpecifiedLocalHost();
        }
        serverKeepAlive = booleanSetting("com.ibm.CORBA.ServerKeepAlive", false);
        socketQueueDepth = intSetting("com.ibm.CORBA.ServerSocketQueueDepth", 0);
    }

    @Override
    protected com.ibm.rmi.SubcontractRegistry createSubcontractRegistry() {
        return new SubcontractRegistry(this);
    }

    /**
     * A CDR stream over data from the given connection, with its code sets
     * and partner version.
     */
    public static CDRInputStream createCDRInputStream(ORB orb, byte[] data, int length,
            Connection connection) {
        // The stream starts with the ORB's defaults. A connection adds its negotiated code sets
        // and partner level.
        CDRInputStream in = new CDRInputStream(orb, data, length);
        if (connection != null) {
            in.setCodeSets(connection.getCharCodeSet(), connection.getWCharCodeSet());
            // The stream keeps its own GIOP version; only the partner part comes from the
            // connection.
            in.setGIOPVersions(in.getGIOPMajor(), in.getGIOPMinor(),
                    connection.getPartnerMajor(), connection.getPartnerMinor(),
                    connection.getPartnerExtended());
        }
        return in;
    }

    public static ConnectionTable createConnectionTable(ORB orb, TCPTransport transport) {
        return new ConnectionTableImpl(orb, transport);
    }

    /**
     * The profile of this ORB's listen endpoint, without an object key.
     */
    public static Profile createProfile(ORB orb, Object host, int port) {
        // host must be a String, or the cast throws ClassCastException.
        return new com.ibm.rmi.Profile(orb, (String) host, port);
    }

    /**
     * The port the listener binds; 0 lets the system pick one.
     */
    public int getListenerPort() {
        return listenerPort;
    }

    public synchronized String getORBServerHost() {
        // The host is looked up on first use and kept. The method is synchronized so concurrent
        // callers all see the same value.
        if (serverHost == null) {
            try {
                serverHost = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                // When this machine has no address, the loopback address is used so served
                // references still carry a host.
                serverHost = "127.0.0.1";
            }
        }
        return serverHost;
    }

    public boolean getServerKeepAlive() {
        return serverKeepAlive;
    }

    public int getSocketQueueDepth() {
        return socketQueueDepth;
    }

    public ORBForTransports getORBForTransports() {
        return getTransportManager();
    }

    /**
     * The pool that starts a reader thread for each connection.
     */
    public synchronized ReaderPoolImpl getReaderPool() {
        // The pool is made on first use. Synchronization means an ORB never gets two pools.
        if (readerPool == null) {
            readerPool = new ReaderPoolImpl();
            readerPool.setORB(this);
        }
        return readerPool;
    }

    /**
     * The thread group of the ORB's threads: that of the thread that made the ORB.
     */
    public ThreadGroup threadGroup() {
        return threadGroup;
    }
}

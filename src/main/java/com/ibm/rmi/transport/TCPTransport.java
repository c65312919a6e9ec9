package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.Delegate;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.TransportBase;
import com.ibm.CORBA.transport.TransportConnection;

import java.net.ServerSocket;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * This class implements the low level TCP Transport.
 *
 * A Connection to a remote host is a TCP Socket.
 * A Listener is a ServerSocket, listening on a particular port,
 * served by a listener thread.
 */
public class TCPTransport extends TransportBase
{
    private ORB orb;
    private ConnectionTable connTable;
    private ORBForTransports tOrb;

    /**
     * this server profile is created on initTransports
     */
    private Profile serverProfile = null;


    /**
     * This tells the ListenerThread to timeout
     * after accept times out after a certain number of milliseconds.
     */
    private int acceptTimeout = 0;

    /**
     * Set of Listeners set by startListening method.
     */
    private Set listeners;

    private static final String CLASS = TCPTransport.class.getName();


    /**
     * Initialize transport.
     * Creates the connection table.
     */
    public void init( ORB orb )
    {
        this.orb = orb;
        this.connTable = ORB.createConnectionTable( orb, this );
        this.tOrb = orb.getORBForTransports();

        // Sized for one listener, the usual case after initTransports.
        listeners = (Set) new HashSet(1);
        try 
        {
            // A missing property makes parseInt throw, and a value that cannot be parsed falls
            // back to 0. A parsed value outside the range is clamped instead: -1 or 9000 becomes
            // 5000.
            acceptTimeout = Integer.parseInt(orb.getProperty("com.ibm.CORBA.AcceptTimeout"));
            // Value must be between 0 and 5000 milliseconds. If not, set to 5000.
            if (acceptTimeout < 0 || acceptTimeout > 5000) { acceptTimeout=5000;}
        }
        catch (Exception e)
        {
            if (Trc.isLoggable(1024)) 
                Trc.warn(e.toString(),CLASS,"init:103");

            // fall back to 0
            acceptTimeout = 0; 
        }
    }

    /**
     * Returns the ORBConnection for the profile's host and port,
     * creating and connecting a new one if none exists yet.
     */
    public ORBConnection getConnection(Profile profile, String operation, Delegate b) {
        String host = profile.getHost();
        int port = profile.getPort();

        if (Trc.isLoggable(1024))
            Trc.begin1(1024,"host=" + host + ", port=" + port + ", operation=" + operation,CLASS,"getConnection:121");

        ConnectionKeyImpl ck = new ConnectionKeyImpl(host, port);
        ORBConnection c;
        // Lookup and insert happen under one lock, so concurrent callers for the same host and
        // port share one ORBConnection. connect() runs after the lock is released, so another
        // caller can get this connection while it is still connecting.
        synchronized(connTable) { 

            c = connTable.getConnection(ck);
            if (c != null) {
                if (Trc.isLoggable(1024))
                    Trc.complete(1024,c.toString(),CLASS,"getConnection:133");
                return c; 
            }
            c = tOrb.createORBConnection();
            connTable.addConnection(ck, c);
        }
        TCPTransportConnection tc = new TCPTransportConnection(tOrb, 
                                                               connTable,
                                                               ck, 
                                                               c,
                                                               orb.getReaderPool(),
                                                               profile);
        tc.connect();

        // Do periodic cleanup of connection table
        connTable.checkConnectionTable();

        if (Trc.isLoggable(1024))
            Trc.complete(1024,c.toString(),CLASS,"getConnection:160");

        return c;
    }

    public void createListener(int port){
        // Call startListening
        startListening(port);
    }

    /**
     * Start listening on specified port.
     *
     * @param port - the port to listen on; 0 picks any free port.
     * @return the local port of the new listener.
     * If nothing could be started, INTERNAL exception thrown.
     */
    public int startListening(final int port ) {
        if (Trc.isLoggable(512))
            Trc.begin1(512,"port=" + port,CLASS,"startListening:179");


        final ConnectionTable finalTable = this.connTable;

        final ServerSocket ss;
        try {
            int socketQueueDepth = orb.getSocketQueueDepth();
            // A depth of 0 or less uses ServerSocket's default backlog.
            if (socketQueueDepth > 0) {
                ss = new ServerSocket(port, socketQueueDepth);
            } else {
                ss = new ServerSocket(port);
            }
            if (Trc.isLoggable(512))
                Trc.info(512,"new socket=" + ss,CLASS,"startListening:193");

            // The name uses the bound port, so a request for port 0 shows the port that was
            // actually chosen.
            final String finalThreadName =
                ("P=" +
                 ORB.orbLoadTime + ":" +
                 "O=" +
                 orb.thisInstanceNumber + ":" +
                 "port=" +
                 ss.getLocalPort());

            final boolean bKeepAlive = orb.getServerKeepAlive();
            // The thread is created in a privileged block so that creating and configuring it does
            // not depend on the caller's permissions.
            Thread thread = (Thread)
                AccessController.doPrivileged(new PrivilegedAction() {
                        public Object run() {
                            // acceptTimeout is read when the thread is created, so later changes
                            // do not reach existing listeners.
                            Thread thread = createListenerThread(finalTable, ss, acceptTimeout, bKeepAlive, finalThreadName);
                            // Daemon listeners do not keep the JVM running.
                            thread.setDaemon(true);
                            return thread;
                        }
                    });
            thread.start();

            // add to set of all listening threads
            synchronized( listeners ) {
                listeners.add( (Object) thread );
            }
            if (Trc.isLoggable(1024))
                Trc.info(1024,"new listener=" + thread,CLASS,"startListening:217");

        } catch (Exception e) {
            // Any failure, including a port that is already bound, reaches the caller as INTERNAL
            // with the original exception as its cause.
            Trc.ffdc(e,CLASS,"startListening:221");
            INTERNAL exception = new INTERNAL(e.toString(), 1229124996, CompletionStatus.COMPLETED_NO);
            exception.initCause(e);
            throw exception;
        }

        // With port 0 this is the port the system picked, which initTransports puts into the
        // server profile.
        return ss.getLocalPort();
    }

 
   /**
    * Not implemented; only logs a warning.
    *
    * @param port - The port that belongs to the
    *               Listener that needs to be terminated. 
    */

    public void destroyListener(int port) {
        if (Trc.isLoggable(1024)) {
           Trc.warn
             (
               new NO_IMPLEMENT("No implementation provided here as the " +
                                 "BaseORB never uses the orb.createListener(int port)" + 
                                 "for creating listeners"),CLASS,"destroyListener:252"
             );
        } 
    }

    /**
     * Initializes the transport: starts the listener and creates the server profile.
     */
    public void initTransports() {
        int listenerPort = orb.getListenerPort();
        if (Trc.isLoggable(1024))
            Trc.info(1024,"listenerPort = " + listenerPort,CLASS,"initTransports:262");
        // Start listening with that port
        int startListeningPort = startListening(listenerPort);

        // Create the server profile for the server host and the listening port
        serverProfile = ORB.createProfile(orb, orb.getORBServerHost(), startListeningPort);

    }
    
    // Returns the server profile created by initTransports
    public Profile getIIOPProfile(){
        return serverProfile;
    }

    /**
     * Creates the TransportConnection for a newly accepted socket.
     */
    public TransportConnection createTransportConnection(Socket s, Thread thread) {
        return new TCPTransportConnection(connTable, s, orb.getReaderPool(), tOrb);
    }


    /**
     * Marks all listener threads for shutdown.
     */
    public void shutdown() {
        // This only sets flags. Threads are neither interrupted nor joined, and the set keeps its
        // entries.
        synchronized(listeners) {
            for (Iterator i = listeners.iterator(); i.hasNext(); ) {
                // The cast relies on createListenerThread returning ListenerThread instances.
                ListenerThread t = (ListenerThread) i.next();
                t.setShutdownPending(true);
            }
        }
    }

    public ConnectionTable getConnectionTable() {
        return connTable;
    }
}

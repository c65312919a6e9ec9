package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.iiop.Delegate;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.transport.ConnectionKeyImpl;
import com.ibm.rmi.transport.TCPTransport;
import com.ibm.rmi.transport.TCPTransportConnection;
import com.ibm.wsspi.channel.framework.ChannelFrameworkFactory;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

/**
 * The transport when the ORB uses the channel framework
 * (com.ibm.CORBA.UseChannelFramework): requests are taken in by the
 * framework's TCP listener, and they and the connections made to other
 * servers are read by the GIOP channel. All are kept in the TCP
 * transport's connection table, one connection per endpoint.
 */
public class GIOPChannelTransport extends TCPTransport {
    private ORB orb;
    private GIOPConnectionLink link;
    private Profile serverProfile;
    private int port;

    @Override
    public void init(ORB orb) {
        super.init(orb);
        this.orb = orb;
        this.link = new GIOPConnectionLink(orb, getConnectionTable());
    }

    /**
     * Starts the framework's listener on the ORB's server host and listener port.
     * @throws INTERNAL if it cannot listen there
     */
    @Override
    public void initTransports() {
        String host = orb.getORBServerHost();
        try {
            // The framework returns the port it listens on, and the profile is made with that
            // port.
            port = ChannelFrameworkFactory.getChannelFramework().listen(host, orb.getListenerPort(), link);
        } catch (IOException e) {
            // as the TCP transport's listener does
            INTERNAL failure = new INTERNAL(e.toString(), 1229124996, CompletionStatus.COMPLETED_NO);
            failure.initCause(e);
            throw failure;
        }
        serverProfile = ORB.createProfile(orb, host, port);
    }

    /**
     * The connection to the profile's endpoint, connected and read by the
     * channel if there is none yet.
     * @throws COMM_FAILURE (COMPLETED_NO) if the endpoint cannot be reached
     */
    @Override
    public ORBConnection getConnection(Profile profile, String operation, Delegate b) {
        ConnectionKeyImpl key = new ConnectionKeyImpl(profile.getHost(), profile.getPort());
        ConnectionTable table = getConnectionTable();
        ORBConnection c;
        // The new connection is entered under the lock before connecting, so concurrent callers
        // for one endpoint share it instead of opening a second socket. Such a caller can get it
        // before the connect completes.
        synchronized (table) {
            c = table.getConnection(key);
            if (c != null) {
                return c;
            }
            c = orb.getORBForTransports().createORBConnection();
            table.addConnection(key, c);
        }
        Socket s = new Socket();
        String localHost = orb.getUserSpecifiedLocalHost();
        try {
            if (localHost != null) {
                // Port 0 lets the system choose the local port on the given interface.
                s.bind(new InetSocketAddress(localHost, 0));
            }
            // The timeout setting is in seconds; 10 gives 10000 ms, and 0 waits without limit.
            s.connect(new InetSocketAddress(key.getHost(), key.getPort()), orb.getConnectTimeout() * 1000);
            s.setTcpNoDelay(true);
            link.start(new VirtualConnection(s), key, (Connection) c, false);
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
                // not connected
            }
            // Taken out of the table and closed so that the next call for this endpoint tries to
            // connect again.
            table.removeConnection(key, c);
            c.close();
            COMM_FAILURE failure = new COMM_FAILURE("cannot connect to " + key + ": " + e,
                    TCPTransportConnection.CONNECT_FAILED, CompletionStatus.COMPLETED_NO);
            failure.initCause(e);
            throw failure;
        }
        return c;
    }

    @Override
    public Profile getIIOPProfile() {
        return serverProfile;
    }

    /**
     * Closes the listener; the ORB closes the connections of the table.
     */
    @Override
    public void shutdown() {
        super.shutdown();
        // The profile is set only once listening has succeeded, so a listener that never started
        // is not stopped.
        if (serverProfile != null) {
            ChannelFrameworkFactory.getChannelFramework().stopListening(port);
        }
    }
}

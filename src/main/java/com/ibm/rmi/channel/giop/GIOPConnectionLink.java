package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.transport.ConnectionKeyImpl;
import com.ibm.wsspi.channel.ConnectionReadyCallback;
import com.ibm.wsspi.channel.framework.ChannelFrameworkFactory;
import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * The GIOP channel's link to its connections: each one the channel
 * framework accepts gets a server side connection of the ORB, and each, in
 * or out, is entered in the connection table and read by a message reader
 * on the framework's thread pool.
 */
public class GIOPConnectionLink implements ConnectionReadyCallback {
    private static final String CLASS = GIOPConnectionLink.class.getName();

    /** The size of the buffers reads start with. */
    private static final int BUFFER_SIZE = 8192;

    private final ORB orb;
    private final ConnectionTable table;
    private final GIOPChannelConfig config;
    private final GIOPChannelPlugin plugin;

    public GIOPConnectionLink(ORB orb, ConnectionTable table) {
        this.orb = orb;
        this.table = table;
        this.config = new GIOPChannelConfig(orb, BUFFER_SIZE);
        this.plugin = new GIOPChannelPlugin();
    }

    public void ready(VirtualConnection vc) {
        // Every connection the framework accepts gets a server side connection of the ORB.
        Connection connection = (Connection) orb.getTransportManager().createORBConnectionForServer();
        // Accepted connections are keyed by the partner's address and port.
        ConnectionKeyImpl key = new ConnectionKeyImpl(vc.getRemoteHost(), vc.getRemotePort());
        table.addConnection(key, connection);
        start(vc, key, connection, true);
    }

    /**
     * Attaches the connection, entered in the table under key, to vc and
     * starts reading it on the pool.
     */
    void start(VirtualConnection vc, ConnectionKeyImpl key, Connection connection, boolean isServer) {
        ChannelTransportConnection transport = new ChannelTransportConnection(vc, table, key, connection);
        // The table's entry and the ORB's connection both get the transport before any message is
        // read, so a reply can be written as soon as a request arrives.
        table.setTransportConnection(key, transport);
        connection.setTransportConnection(transport);
        final MessageReader reader = new MessageReader(vc, transport, vc.getReadInterface(),
                new GIOPConnection(connection, config), config, plugin, null, isServer);
        // The first read runs on a pool thread, so neither accepting nor connecting waits for the
        // partner's first message.
        ChannelFrameworkFactory.getChannelFramework().getDefaultThreadPool().execute(() -> {
            try {
                reader.readFirstMessage();
            } catch (Exception e) {
                // the reader has closed the connection
                if (Trc.isLoggable(1024L))
                    Trc.info(1024L, "first read failed: " + e, CLASS, "start");
            }
        });
    }
}

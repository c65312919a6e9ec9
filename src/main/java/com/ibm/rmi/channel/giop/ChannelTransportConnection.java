package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.transport.ConnectionKeyImpl;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * The socket of a GIOP channel connection as the ORB's connection sees it:
 * messages are written to it; reading is done by the channel.
 */
public class ChannelTransportConnection extends TransportConnection {
    private final VirtualConnection vc;
    private final ConnectionTable table;
    private final ConnectionKeyImpl key;
    private final ORBConnection conn;

    /**
     * @param conn the ORB's connection, entered in table under key
     */
    public ChannelTransportConnection(VirtualConnection vc, ConnectionTable table, ConnectionKeyImpl key,
                                      ORBConnection conn) {
        this.vc = vc;
        this.table = table;
        this.key = key;
        this.conn = conn;
    }

    public InputStream getInputStream() {
        // The framework's IOException is rethrown unchecked because these methods declare none.
        try {
            return vc.getInputStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public OutputStream getOutputStream() {
        try {
            return vc.getOutputStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Closes the socket and takes the connection out of the table.
     */
    public void close() {
        // Removed from the table before the socket closes, so a new lookup for this endpoint makes
        // a fresh connection and never gets the closing one.
        table.removeConnection(key, conn);
        vc.close();
    }

    public boolean isClosed() {
        return vc.isClosed();
    }

    public String getRemoteHost() {
        return vc.getRemoteHost();
    }

    public int getRemotePort() {
        return vc.getRemotePort();
    }
}

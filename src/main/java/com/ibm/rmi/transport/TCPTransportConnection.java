package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.TransportConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

/**
 * A TCP socket of the transport, made by connecting to a server's endpoint
 * or by accepting a client. Once connected it is attached to its ORB
 * connection, entered in the connection table and read by a reader thread.
 */
public class TCPTransportConnection extends TransportConnection {
    private static final String CLASS = TCPTransportConnection.class.getName();

    /**
     * Minor code of COMM_FAILURE when the endpoint cannot be connected to.
     */
    public static final int CONNECT_FAILED = 0x4942F301;

    private final ORBForTransports tOrb;
    private final ConnectionTable table;
    private final ReaderPoolBase readerPool;
    private final ConnectionKeyImpl key;
    private final ORBConnection conn;
    /**
     * The socket and streams are set by attach. readerHandle stays null until start, so close
     * skips the reader pool for a connection that never started.
     */
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private Object readerHandle;

    /**
     * A connection to the profile's endpoint, made by connect().
     */
    public TCPTransportConnection(ORBForTransports tOrb, ConnectionTable table, ConnectionKeyImpl key,
                                  ORBConnection conn, ReaderPoolBase readerPool, Profile profile) {
        this.tOrb = tOrb;
        this.table = table;
        this.key = key;
        this.conn = conn;
        this.readerPool = readerPool;
    }

    /**
     * A connection for a socket the listener accepted: the ORB's server side
     * connection is made, entered in the table and read from now on.
     */
    public TCPTransportConnection(ConnectionTable table, Socket s, ReaderPoolBase readerPool, ORBForTransports tOrb) {
        this.tOrb = tOrb;
        this.table = table;
        this.readerPool = readerPool;
        // The server side ORB connection is made before attach. When attach fails, it is neither
        // entered in the table nor read.
        this.conn = tOrb.createORBConnectionForServer();
        // The key is the client's IP address as text and its remote port.
        this.key = new ConnectionKeyImpl(s.getInetAddress().getHostAddress(), s.getPort());
        try {
            attach(s);
        } catch (IOException e) {
            Trc.ffdc(e, CLASS, "<init>");
            closeSocket(s);
            // Leaves this connection out of the table and unread.
            return;
        }
        // The entry must exist before start, which sets the transport connection on the table
        // entry for key.
        table.addConnection(key, conn);
        start();
    }

    /**
     * Connects to the endpoint, waiting no longer than the ORB's connect
     * timeout, and starts reading.
     * @throws COMM_FAILURE (COMPLETED_NO) if the endpoint cannot be reached;
     *         the connection is then closed and out of the table
     */
    public void connect() {
        Socket s = new Socket();
        String localHost = tOrb.getUserSpecifiedLocalHost();
        try {
            if (localHost != null) {
                // Port 0 binds the given local host on any free port.
                s.bind(new InetSocketAddress(localHost, 0));
            }
            // The ORB's connect timeout is in seconds and Socket.connect takes milliseconds: 10
            // becomes 10000. A value of 0 waits with no limit.
            s.connect(new InetSocketAddress(key.getHost(), key.getPort()), tOrb.getConnectTimeout() * 1000);
            s.setTcpNoDelay(true);
            attach(s);
        } catch (IOException e) {
            if (Trc.isLoggable(1024))
                Trc.warn(e.toString(), CLASS, "connect");
            closeSocket(s);
            // The connection leaves the table, so no later request finds this failed connection.
            table.removeConnection(key, conn);
            conn.close();
            COMM_FAILURE cf = new COMM_FAILURE("cannot connect to " + key + ": " + e,
                                               CONNECT_FAILED, CompletionStatus.COMPLETED_NO);
            // The IOException stays reachable as the cause of the COMM_FAILURE.
            cf.initCause(e);
            throw cf;
        }
        start();
    }

    private void attach(Socket s) throws IOException {
        in = new BufferedInputStream(s.getInputStream());
        out = s.getOutputStream();
        // socket is set last, once both streams have been obtained.
        socket = s;
    }

    private void start() {
        // The reader is added last, so reading starts only after the table and the ORB connection
        // refer to this transport connection.
        table.setTransportConnection(key, this);
        conn.setTransportConnection(this);
        readerHandle = readerPool.addConnection(conn);
    }

    @Override
    public InputStream getInputStream() {
        return in;
    }

    @Override
    public OutputStream getOutputStream() {
        return out;
    }

    /**
     * Closes the socket, takes the connection out of the table and stops its reader.
     */
    @Override
    public void close() {
        // Out of the table first, so no new request picks the connection. Then the reader is
        // stopped, then the socket closed.
        table.removeConnection(key, conn);
        if (readerHandle != null) {
            readerPool.removeConnection(conn, readerHandle);
        }
        closeSocket(socket);
    }

    @Override
    public boolean isClosed() {
        return socket.isClosed();
    }

    @Override
    public String getRemoteHost() {
        return key.getHost();
    }

    @Override
    public int getRemotePort() {
        return key.getPort();
    }

    private static void closeSocket(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            Trc.ffdc(e, CLASS, "closeSocket");
        }
    }

    @Override
    public String toString() {
        return "TCPTransportConnection[" + key + "]";
    }
}

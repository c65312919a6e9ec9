/*
 * Stands in for the application server's channel framework
 * (com.ibm.wsspi.channel.framework.ChannelFramework): its default thread
 * pool, and an inbound TCP chain: a listener that accepts sockets and hands
 * each, as a VirtualConnection, to the channel above.
 */
package com.ibm.wsspi.channel.framework;

import com.ibm.wsspi.channel.ConnectionReadyCallback;
import com.ibm.wsspi.runtime.ThreadPool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class ChannelFramework {

    private final ThreadPool defaultPool = new ThreadPool("Channel framework worker");
    private final Map<Integer, ServerSocket> listeners = new HashMap<>();

    ChannelFramework() {
    }

    public ThreadPool getDefaultThreadPool() {
        return defaultPool;
    }

    /**
     * Listens on host and port (0: any free port) and hands every accepted
     * connection to ready.
     * @return the port listened on
     */
    public int listen(String host, int port, final ConnectionReadyCallback ready) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        int bound = server.getLocalPort();
        synchronized (listeners) {
            listeners.put(bound, server);
        }
        Thread acceptor = new Thread(() -> {
            while (true) {
                VirtualConnection vc;
                try {
                    Socket s = server.accept();
                    s.setTcpNoDelay(true);
                    vc = new VirtualConnection(s);
                } catch (IOException e) {
                    return; // listener closed
                }
                ready.ready(vc);
            }
        }, "Channel framework listener " + bound);
        acceptor.setDaemon(true);
        acceptor.start();
        return bound;
    }

    /** Closes the listener of that port. */
    public void stopListening(int port) {
        ServerSocket server;
        synchronized (listeners) {
            server = listeners.remove(port);
        }
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }
}

package com.ibm.rmi.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.CORBA.iiop.Orbs;
import com.ibm.rmi.Profile;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.TransportManager;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * The TCP transport: one connection per endpoint, a server that went away,
 * and what shutdown closes.
 */
class TransportTest {

    /**
     * Casts to the implementation ORB, so this only works for ORBs of that class, such as the ones
     * Orbs returns here.
     */
    static TransportManager transport(ORB orb) {
        return ((com.ibm.rmi.iiop.ORB) orb).getTransportManager();
    }

    /**
     * The profile names the loopback address and port, and it is the endpoint that
     * TransportManager.get is asked for.
     */
    static Profile profile(ORB orb, int port) {
        return (Profile) com.ibm.CORBA.iiop.ORB.createProfile((com.ibm.CORBA.iiop.ORB) orb, "127.0.0.1", port);
    }

    /**
     * true asks for a reply, so _invoke waits for it and the echoed string is read from the reply
     * stream.
     */
    static String echo(ObjectImpl target, String text) throws Exception {
        OutputStream out = target._request("echo", true);
        out.write_string(text);
        return target._invoke(out).read_string();
    }

    /** Waits until the peer closes the socket; a reset counts as closed too. */
    static void assertClosedByPeer(Socket s) throws IOException {
        // A read timeout raises SocketTimeoutException, which is not a SocketException, so it
        // escapes the catch and fails the test instead of hanging.
        s.setSoTimeout(10000);
        try {
            // Any bytes before end of stream are read and dropped; only -1 or a reset ends the
            // wait.
            while (s.getInputStream().read() != -1) {
                // a CloseConnection message may come first
            }
        } catch (SocketException reset) {
            // closed with unread data
        }
    }

    @Test
    void callReachesServerThenServerGoneIsCommFailureOrTransient() throws Exception {
        ORB orb = Orbs.loopback();
        ORB server = Orbs.loopback();
        try {
            Orbs.Echo echo = new Orbs.Echo();
            server.connect(echo);
            ObjectImpl target = (ObjectImpl) orb.string_to_object(server.object_to_string(echo));
            assertEquals("hello", echo(target, "hello"));

            // The client still holds the connection from the first call when the serving ORB goes
            // away.
            server.shutdown(true);
            SystemException e = assertThrows(SystemException.class, () -> echo(target, "again"));
            // Either exception passes, and the message shows which one was raised.
            assertTrue(e instanceof COMM_FAILURE || e instanceof TRANSIENT, e.toString());
        } finally {
            orb.destroy();
            server.destroy();
        }
    }

    @Test
    void noListenerIsCommFailureCompletedNo() throws Exception {
        ORB orb = Orbs.loopback();
        try {
            int port = Orbs.freePort();
            // The connect itself must fail: COMPLETED_NO says no request was sent, and the JDK's
            // ConnectException is kept as the cause.
            COMM_FAILURE e = assertThrows(COMM_FAILURE.class, () -> transport(orb).get(profile(orb, port), null, null));
            assertEquals(TCPTransportConnection.CONNECT_FAILED, e.minor);
            assertEquals(org.omg.CORBA.CompletionStatus.COMPLETED_NO, e.completed);
            assertTrue(e.getCause() instanceof ConnectException);
        } finally {
            orb.destroy();
        }
    }

    @Test
    void concurrentCallersShareOneConnectionPerEndpoint() throws Exception {
        ORB orb = Orbs.loopback();
        ExecutorService callers = Executors.newFixedThreadPool(8);
        // A backlog of 50 leaves room for all eight callers, so a surplus connect would be
        // accepted and counted rather than refused.
        try (ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())) {
            // Copy-on-write because the acceptor thread adds while the test thread reads the size.
            List<Socket> accepted = new java.util.concurrent.CopyOnWriteArrayList<>();
            Thread acceptor = new Thread(() -> {
                try {
                    // Accepts until try-with-resources closes the server socket, which makes
                    // accept throw and ends the loop; daemon so the thread can't hold the JVM
                    // open.
                    while (true) {
                        accepted.add(server.accept());
                    }
                } catch (IOException closed) {
                    // test over
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();

            Profile endpoint = profile(orb, server.getLocalPort());
            List<Future<Connection>> results = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                // Each task only fetches a connection for the same endpoint; no request is sent.
                results.add(callers.submit((Callable<Connection>) () -> transport(orb).get(endpoint, null, null)));
            }
            Connection first = results.get(0).get();
            for (Future<Connection> f : results) {
                // Same instance, not merely an equal one.
                assertSame(first, f.get());
            }
            // Waits so a surplus connect can reach the acceptor; one accepted socket means all
            // eight callers got one TCP connection.
            Thread.sleep(200);
            assertEquals(1, accepted.size());
        } finally {
            callers.shutdown();
            orb.destroy();
        }
    }

    @Test
    void concurrentFirstCallsShareTheConnectionBeingMade() throws Exception {
        ORB server = Orbs.loopback();
        ExecutorService callers = Executors.newFixedThreadPool(8);
        try {
            Orbs.Echo echo = new Orbs.Echo();
            server.connect(echo);
            String ior = server.object_to_string(echo);
            // a fresh client each round, so that every round starts with no connection
            for (int round = 0; round < 5; round++) {
                ORB orb = Orbs.loopback();
                try {
                    ObjectImpl target = (ObjectImpl) orb.string_to_object(ior);
                    // The barrier trips only when all eight tasks wait at once, so the pool needs
                    // at least eight threads; releasing them together makes their first calls race
                    // on a connection still being set up.
                    CyclicBarrier start = new CyclicBarrier(8);
                    List<Future<String>> results = new ArrayList<>();
                    for (int i = 0; i < 8; i++) {
                        String text = "call " + i;
                        results.add(callers.submit(() -> {
                            start.await();
                            return echo(target, text);
                        }));
                    }
                    // Each reply is checked against its own text, so replies crossed between
                    // callers sharing the connection fail here.
                    for (int i = 0; i < 8; i++) {
                        assertEquals("call " + i, results.get(i).get());
                    }
                } finally {
                    orb.destroy();
                }
            }
        } finally {
            callers.shutdown();
            server.destroy();
        }
    }

    @Test
    void shutdownClosesConnectionsAndListener() throws Exception {
        ORB orb = Orbs.loopback();
        try (ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())) {
            // an outgoing connection
            transport(orb).get(profile(orb, server.getLocalPort()), null, null);
            // Accepting gives the test the far end of the connection the transport just opened.
            Socket outgoing = server.accept();
            // an incoming connection
            int listenPort = transport(orb).getServerIIOPProfile().getPort();
            Socket incoming = new Socket("127.0.0.1", listenPort);
            // Gives the ORB time to accept the incoming socket before shutdown.
            Thread.sleep(200);

            orb.shutdown(true);

            assertClosedByPeer(outgoing);
            assertClosedByPeer(incoming);
            // The listener must refuse new connects after shutdown; close only runs if the connect
            // succeeds.
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", listenPort).close());
        } finally {
            orb.destroy();
        }
    }
}

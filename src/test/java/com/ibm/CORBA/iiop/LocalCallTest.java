/*
 * Checks that an ORB reaching an object it serves itself makes the call in-process: an RMI call
 * through a DynamicStub and tie, and an IDL call through _servant_preinvoke, both run on the
 * caller's thread and open no connection to the ORB's own listen address. The RMI tests tell
 * copying from passing by reference through a mutable Entry that the servant increments. The IDL
 * tests also check _is_a and _non_existent before and after disconnect, and record through the
 * shared points list which interceptor points run and in what order. Each test builds its own ORB
 * and shuts it down in finally.
 */
package com.ibm.CORBA.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rmi.transport.ConnectionKeyImpl;
import com.ibm.rmi.util.RepositoryId;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.ServantObject;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Calls from an ORB to the objects it serves itself: they run in-process on
 * the caller's thread, with copies of the arguments unless
 * com.ibm.CORBA.NoLocalCopies is set.
 */
class LocalCallTest {

    static {
        // javax.rmi.CORBA.Util and PortableRemoteObject read these properties when their classes
        // initialize, so the settings only take effect if nothing in this JVM has loaded them yet.
        System.setProperty("javax.rmi.CORBA.UtilClass", "com.ibm.CORBA.iiop.UtilDelegateImpl");
        System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass",
                           "com.ibm.CORBA.iiop.PortableRemoteObjectDelegateImpl");
    }

    /** A remote interface whose argument and result are mutable values. */
    public interface Ledger extends Remote {
        Entry post(Entry entry) throws RemoteException;
    }

    /**
     * Serializable so it is marshalled as a value, which gives the servant a copy unless copies
     * are turned off.
     */
    public static final class Entry implements Serializable {
        private static final long serialVersionUID = 1L;
        int amount;
    }

    /** Books the entry: adds one to the amount it was given and returns it. */
    static final class LedgerImpl implements Ledger {
        Thread ranOn;

        @Override
        public Entry post(Entry entry) {
            ranOn = Thread.currentThread();
            // Changes the object it was handed: with copies the caller's entry stays at 0 and the
            // returned one reads 1; by reference both are the same object at 1.
            entry.amount++;
            return entry;
        }
    }

    /** The tie of a ledger, as an RMI-IIOP compiler writes it. */
    static final class LedgerTie extends TieBase {
        @Override
        public String[] _ids() {
            return new String[] {RepositoryId.createForJavaType(Ledger.class)};
        }

        @Override
        public OutputStream _invoke(String op, InputStream in, ResponseHandler handler) {
            // Every operation fails here, so a post that returns a booked entry shows the ORB
            // reached the target without going through _invoke.
            throw new BAD_OPERATION(op);
        }
    }

    /** The operations of an IDL interface Counter: long add(in long n). */
    public interface CounterOperations {
        int add(int n);
    }

    /** A Counter servant with an IDL compiler's skeleton. */
    static final class Counter extends ObjectImpl implements InvokeHandler, CounterOperations {
        int total;
        Thread ranOn;

        @Override
        public String[] _ids() {
            return new String[] {"IDL:test/Counter:1.0"};
        }

        @Override
        public int add(int n) {
            ranOn = Thread.currentThread();
            // Keeps a running total: on a new counter add(5) returns 5, and a following add(1)
            // would return 6.
            return total += n;
        }

        @Override
        public OutputStream _invoke(String op, InputStream in, ResponseHandler handler) {
            if (!op.equals("add")) {
                throw new BAD_OPERATION(op);
            }
            // The argument and the result travel as CDR longs, which Java maps to int.
            int result = add(in.read_long());
            OutputStream out = handler.createReply();
            out.write_long(result);
            return out;
        }
    }

    /**
     * Static so the interceptors the ORB creates can reach it, and synchronized since they may run
     * on ORB threads; a test clears it right before the call it checks.
     */
    static final List<String> points = Collections.synchronizedList(new ArrayList<String>());

    /** Adds a client and a server interceptor that record the points they run. */
    public static class Recorders extends LocalObject implements ORBInitializer {
        @Override
        public void pre_init(ORBInitInfo info) {
        }

        /**
         * Interceptors can only be added here; DuplicateName, raised when a name is taken, becomes
         * an unchecked exception since post_init declares none.
         */
        @Override
        public void post_init(ORBInitInfo info) {
            try {
                info.add_client_request_interceptor(new ClientRecorder());
                info.add_server_request_interceptor(new ServerRecorder());
            } catch (DuplicateName e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static final class ClientRecorder extends LocalObject implements ClientRequestInterceptor {
        @Override
        public String name() {
            return "client";
        }

        @Override
        public void destroy() {
        }

        @Override
        public void send_request(ClientRequestInfo ri) {
            // Each point is recorded as its name and the operation, for example "send_request
            // add".
            points.add("send_request " + ri.operation());
        }

        @Override
        public void send_poll(ClientRequestInfo ri) {
            points.add("send_poll " + ri.operation());
        }

        @Override
        public void receive_reply(ClientRequestInfo ri) {
            points.add("receive_reply " + ri.operation());
        }

        @Override
        public void receive_exception(ClientRequestInfo ri) {
            points.add("receive_exception " + ri.operation());
        }

        @Override
        public void receive_other(ClientRequestInfo ri) {
            points.add("receive_other " + ri.operation());
        }
    }

    static final class ServerRecorder extends LocalObject implements ServerRequestInterceptor {
        @Override
        public String name() {
            return "server";
        }

        @Override
        public void destroy() {
        }

        @Override
        public void receive_request_service_contexts(ServerRequestInfo ri) {
            points.add("receive_request_service_contexts " + ri.operation());
        }

        @Override
        public void receive_request(ServerRequestInfo ri) {
            points.add("receive_request " + ri.operation());
        }

        @Override
        public void send_reply(ServerRequestInfo ri) {
            points.add("send_reply " + ri.operation());
        }

        @Override
        public void send_exception(ServerRequestInfo ri) {
            points.add("send_exception " + ri.operation());
        }

        @Override
        public void send_other(ServerRequestInfo ri) {
            points.add("send_other " + ri.operation());
        }
    }

    /** Serves a ledger on the ORB and reads its reference back as a Ledger. */
    static Ledger servedLedger(ORB orb, LedgerImpl impl) {
        // The tie gets its target and ORB before it is written, since writing it to a stream
        // produces the reference; reading that back as a Ledger yields a stub for the same object.
        LedgerTie tie = new LedgerTie();
        tie.setTarget(impl);
        tie.orb(orb);
        OutputStream out = orb.create_output_stream();
        out.write_Object(tie);
        return (Ledger) out.create_input_stream().read_Object(Ledger.class);
    }

    /** Tells whether the ORB holds a connection to its own listen address. */
    static boolean connectedToItself(ORB orb) {
        com.ibm.rmi.iiop.TransportManager transport = ((com.ibm.rmi.iiop.ORB) orb).getTransportManager();
        com.ibm.rmi.Profile listen = transport.getServerIIOPProfile();
        // A null lookup means the ORB never opened a socket to its own host and port, so the call
        // stayed in-process.
        return transport.getConnectionTable()
            .getConnection(new ConnectionKeyImpl(listen.getHost(), listen.getPort())) != null;
    }

    @Test
    void rmiCallRunsInProcessOnCopies() throws Exception {
        ORB orb = Orbs.loopback();
        try {
            LedgerImpl impl = new LedgerImpl();
            Ledger ledger = servedLedger(orb, impl);
            // Util.isLocal must see the stub as local for the call to take the in-process path
            // checked below.
            assertTrue(Util.isLocal((Stub) ((DynamicStub) ledger).getStub()));
            Entry entry = new Entry();
            Entry booked = ledger.post(entry);
            // Copied both ways: the servant incremented its own copy to 1, the caller's entry
            // stays 0, and the result is a separate object.
            assertEquals(1, booked.amount);
            assertEquals(0, entry.amount);
            assertNotSame(entry, booked);
            assertSame(Thread.currentThread(), impl.ranOn);
            assertFalse(connectedToItself(orb));
        } finally {
            // Shut down in finally so a failed assertion does not leave the ORB listening for
            // later tests.
            orb.shutdown(true);
        }
    }

    @Test
    void noLocalCopiesPassesArgumentsByReference() throws Exception {
        ORB orb = Orbs.loopback("com.ibm.CORBA.NoLocalCopies", "true");
        try {
            Ledger ledger = servedLedger(orb, new LedgerImpl());
            Entry entry = new Entry();
            // Without copies the servant gets the caller's entry itself and returns it, so the
            // caller's amount becomes 1.
            assertSame(entry, ledger.post(entry));
            assertEquals(1, entry.amount);
        } finally {
            orb.shutdown(true);
        }
    }

    @Test
    void idlCallAndObjectOperationsAnswerInProcess() {
        ORB orb = Orbs.loopback();
        try {
            Counter counter = new Counter();
            orb.connect(counter);
            // Going through a stringified reference gives an ObjectImpl reference rather than the
            // servant itself.
            ObjectImpl ref = (ObjectImpl) orb.string_to_object(orb.object_to_string(counter));
            assertTrue(ref._is_local());
            // The servant is handed out for a direct call; the _servant_postinvoke in finally must
            // follow every successful preinvoke.
            ServantObject so = ref._servant_preinvoke("add", CounterOperations.class);
            try {
                assertEquals(5, ((CounterOperations) so.servant).add(5));
            } finally {
                ref._servant_postinvoke(so);
            }
            assertSame(Thread.currentThread(), counter.ranOn);
            // _is_a answers from the servant's _ids, so only IDL:test/Counter:1.0 matches.
            assertTrue(ref._is_a("IDL:test/Counter:1.0"));
            assertFalse(ref._is_a("IDL:test/Other:1.0"));
            assertFalse(ref._non_existent());
            orb.disconnect(counter);
            // After disconnect the reference still exists, but the ORB reports the object gone and
            // refuses to hand out its servant.
            assertTrue(ref._non_existent());
            assertThrows(OBJECT_NOT_EXIST.class, () -> ref._servant_preinvoke("add", CounterOperations.class));
            assertFalse(connectedToItself(orb));
        } finally {
            orb.shutdown(true);
        }
    }

    @Test
    void localCallRunsLocalInterceptors() {
        // A property named ORBInitializerClass followed by the class name is the portable
        // interceptor way to register Recorders; only the name matters.
        ORB orb = Orbs.loopback("org.omg.PortableInterceptor.ORBInitializerClass."
                                + Recorders.class.getName(), "");
        try {
            Counter counter = new Counter();
            orb.connect(counter);
            ObjectImpl ref = (ObjectImpl) orb.string_to_object(orb.object_to_string(counter));
            // Cleared after connect and the string round trip so only the points of the add call
            // are compared.
            points.clear();
            ServantObject so = ref._servant_preinvoke("add", CounterOperations.class);
            try {
                ((CounterOperations) so.servant).add(1);
            } finally {
                ref._servant_postinvoke(so);
            }
            // The same order a remote call would see: the client's send_request, the server's
            // three points, then the client's receive_reply, with no exception or other point.
            assertEquals(Arrays.asList("send_request add", "receive_request_service_contexts add",
                                       "receive_request add", "send_reply add", "receive_reply add"),
                         points);
        } finally {
            orb.shutdown(true);
        }
    }
}

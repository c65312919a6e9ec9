/*
 * A peer ORB with an active root POA serves Named servants for the whole class. Each test starts a
 * loopback client ORB with the settings under test and makes calls through call(), which resends
 * on RemarshalException as a static stub would. Servants count every request that reaches them.
 * This lets tests check retry counts, completion status, retries against an unreachable endpoint,
 * forwards raised by an interceptor and calls with LocateRequest on. Client ORBs are destroyed in
 * finally blocks so settings never leak into other tests.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Orbs;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * The retry and forward rules of the client delegate and the ORB settings
 * they read, against objects the peer ORB serves.
 */
class ClientDelegateRulesTest {

    static ORB peer;
    static POA poa;

    @BeforeAll
    static void startPeer() throws Exception {
        peer = Orbs.peer();
        poa = POAHelper.narrow(peer.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
    }

    @AfterAll
    static void stopPeer() {
        peer.destroy();
    }

    /** A peer object answering "name" with its name; "flaky" fails its first calls. */
    static class Named extends Servant implements InvokeHandler {
        final String name;
        /**
         * How many of the first calls throw TRANSIENT with minor 7 and the given completion status
         * before calls are answered.
         */
        final int failures;
        final CompletionStatus completion;
        final AtomicInteger calls = new AtomicInteger();

        Named(String name, int failures, CompletionStatus completion) {
            this.name = name;
            this.failures = failures;
            this.completion = completion;
        }

        @Override
        public String[] _all_interfaces(POA poa, byte[] objectId) {
            return new String[] { "IDL:test/Named:1.0" };
        }

        @Override
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            // The count is raised before the check, so failing calls count too: with failures 1,
            // call 1 throws and call 2 answers.
            if (calls.incrementAndGet() <= failures) {
                throw new TRANSIENT(7, completion);
            }
            OutputStream out = rh.createReply();
            out.write_string(name);
            return out;
        }
    }

    /**
     * Returns the peer's stringified reference for the servant, obtained from the root POA.
     */
    String serve(Named servant) throws Exception {
        return peer.object_to_string(poa.servant_to_reference(servant));
    }

    /** A static-stub call, remarshalled as a stub does. */
    static String call(org.omg.CORBA.Object obj) {
        ObjectImpl stub = (ObjectImpl) obj;
        while (true) {
            InputStream in = null;
            // Each pass builds a fresh request, as a RemarshalException requires; _releaseReply
            // runs on every path, including when in is still null.
            try {
                in = stub._invoke(stub._request("name", true));
                return in.read_string();
            } catch (RemarshalException e) {
                // send again
            } catch (ApplicationException e) {
                throw new AssertionError(e.getId());
            } finally {
                stub._releaseReply(in);
            }
        }
    }

    @Test
    void settingThatIsNoNumberFailsInit() {
        // A value that is no number makes ORB init fail with INITIALIZE, and its message names the
        // setting.
        INITIALIZE e = assertThrows(INITIALIZE.class,
                () -> Orbs.loopback("com.ibm.CORBA.RequestRetriesCount", "twice"));
        assertTrue(e.getMessage().contains("RequestRetriesCount"));
        // A hexadecimal value is accepted: "0x2" reads as 2.
        ORB orb = Orbs.loopback("com.ibm.CORBA.RequestRetriesCount", "0x2");
        assertEquals(2, ((com.ibm.rmi.corba.ORB) orb).getRequestRetriesCount());
        orb.destroy();
    }

    @Test
    void transientNotCompletedIsSentAgain() throws Exception {
        Named servant = new Named("A", 1, CompletionStatus.COMPLETED_NO);
        ORB orb = Orbs.loopback("com.ibm.CORBA.RequestRetriesCount", "1");
        try {
            assertEquals("A", call(orb.string_to_object(serve(servant))));
            // Two calls: the failing one plus one resend allowed by the count of 1.
            assertEquals(2, servant.calls.get());
        } finally {
            orb.destroy();
        }
    }

    @Test
    void noRetryWithoutCountOrWhenMaybeCompleted() throws Exception {
        Named once = new Named("A", 1, CompletionStatus.COMPLETED_NO);
        Named maybe = new Named("B", 1, CompletionStatus.COMPLETED_MAYBE);
        ORB noRetries = Orbs.loopback("com.ibm.CORBA.RequestRetriesCount", "0");
        ORB retries = Orbs.loopback("com.ibm.CORBA.RequestRetriesCount", "2");
        try {
            // With a count of 0 the servant's exception reaches the caller unchanged, keeping its
            // minor 7 and COMPLETED_NO.
            TRANSIENT e = assertThrows(TRANSIENT.class,
                    () -> call(noRetries.string_to_object(serve(once))));
            assertEquals(CompletionStatus.COMPLETED_NO, e.completed);
            assertEquals(7, e.minor);
            // Even with retries allowed, COMPLETED_MAYBE is never resent, since the request may
            // already have taken effect; both servants are therefore called once.
            e = assertThrows(TRANSIENT.class, () -> call(retries.string_to_object(serve(maybe))));
            assertEquals(CompletionStatus.COMPLETED_MAYBE, e.completed);
            assertEquals(1, once.calls.get());
            assertEquals(1, maybe.calls.get());
        } finally {
            noRetries.destroy();
            retries.destroy();
        }
    }

    @Test
    void unreachableServerIsTriedAgainAfterTheDelayThenTransient() throws Exception {
        // Two retries with a 150 ms delay between attempts.
        ORB orb = Orbs.loopback("com.ibm.CORBA.RequestRetriesCount", "2",
                "com.ibm.CORBA.RequestRetriesDelay", "150");
        try {
            // an endpoint nobody listens on
            org.omg.CORBA.Object dead = orb.string_to_object(new com.ibm.rmi.IOR(
                    (com.ibm.rmi.corba.ORB) orb, "IDL:test/Named:1.0", "127.0.0.1", Orbs.freePort(),
                    new ObjectKey(new byte[] { 1 })).stringify());
            long start = System.nanoTime();
            // three attempts with the located IOR, three with the original one
            TRANSIENT e = assertThrows(TRANSIENT.class, () -> call(dead));
            // Only a lower bound on the elapsed time is checked.
            assertTrue(System.nanoTime() - start >= 600_000_000L, "four delays of 150 ms");
            assertEquals(0x4942FE07, e.minor);
            assertEquals(CompletionStatus.COMPLETED_NO, e.completed);
            // The failed connection attempt is kept as the cause of the TRANSIENT.
            assertTrue(e.getCause() instanceof COMM_FAILURE);
        } finally {
            orb.destroy();
        }
    }

    /** Registers the client interceptor that forwards. */
    public static class ForwardingInitializer extends LocalObject implements ORBInitializer {
        @Override
        public void pre_init(ORBInitInfo info) {
            try {
                info.add_client_request_interceptor(new Forwarder());
            } catch (DuplicateName e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void post_init(ORBInitInfo info) {
        }
    }

    /** Turns the next exception reply into a forward to the target set. */
    static class Forwarder extends LocalObject implements ClientRequestInterceptor {
        /**
         * Set by the test thread and read on the ORB's call path, hence volatile; it is consumed
         * by a single forward.
         */
        static volatile org.omg.CORBA.Object target;

        @Override
        public void receive_exception(ClientRequestInfo ri) throws ForwardRequest {
            org.omg.CORBA.Object to = target;
            if (to != null) {
                // Cleared before throwing, so only the next exception reply is forwarded and later
                // ones pass through.
                target = null;
                throw new ForwardRequest(to);
            }
        }

        @Override public String name() { return "forwarder"; }
        @Override public void destroy() { }
        @Override public void send_request(ClientRequestInfo ri) { }
        @Override public void send_poll(ClientRequestInfo ri) { }
        @Override public void receive_reply(ClientRequestInfo ri) { }
        @Override public void receive_other(ClientRequestInfo ri) { }
    }

    @Test
    void forwardFromAnInterceptorRedirectsThatCallOnly() throws Exception {
        // a fails its first call with COMPLETED_MAYBE, so no retry hides the exception from the
        // interceptor.
        Named a = new Named("A", 1, CompletionStatus.COMPLETED_MAYBE);
        Named b = new Named("B", 0, CompletionStatus.COMPLETED_NO);
        // The property key carries the initializer's class name; the value is left empty.
        ORB orb = Orbs.loopback("org.omg.PortableInterceptor.ORBInitializerClass."
                + ForwardingInitializer.class.getName(), "");
        try {
            org.omg.CORBA.Object objA = orb.string_to_object(serve(a));
            Forwarder.target = orb.string_to_object(serve(b));
            // First call: a throws, the interceptor forwards to b, which answers B; the second
            // call goes to a again, whose failure is spent, so a counts 2 and b counts 1.
            assertEquals("B", call(objA));
            assertEquals("A", call(objA));
            assertEquals(2, a.calls.get());
            assertEquals(1, b.calls.get());
        } finally {
            orb.destroy();
        }
    }

    @Test
    void callsGoThroughWithLocateRequestOn() throws Exception {
        Named servant = new Named("A", 0, CompletionStatus.COMPLETED_NO);
        // With LocateRequest on, each call must still reach the servant exactly once.
        ORB orb = Orbs.loopback("com.ibm.CORBA.LocateRequest", "true");
        try {
            org.omg.CORBA.Object obj = orb.string_to_object(serve(servant));
            assertEquals("A", call(obj));
            assertEquals("A", call(obj));
            assertEquals(2, servant.calls.get());
        } finally {
            orb.destroy();
        }
    }
}

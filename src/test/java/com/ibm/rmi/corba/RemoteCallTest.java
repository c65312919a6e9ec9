/*
 * Serves a Calc servant from a peer ORB in the same JVM and calls it from this broker's ORB
 * through stringified references. The peer's RootPOA holds the active servant, an inactive
 * reference with id "gone", and a child POA whose servant locator answers every request with
 * ForwardRequest to the active object. calc() gives the hand-written Calc stub the delegate of the
 * object parsed by this ORB. The stub's methods then marshal with _request, send with _invoke, and
 * start over on RemarshalException. The tests cover static and dynamic requests, _is_a and
 * _non_existent, oneway calls, user and system exceptions, and location forwarding. The servant
 * and the forward counter are static and shared by all tests.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.CORBA.iiop.Orbs;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * Calls from this broker's client to objects the peer ORB serves.
 */
class RemoteCallTest {

    static final String CALC_ID = "IDL:test/Calc:1.0";
    static final String BASE_ID = "IDL:test/Base:1.0";
    static final String DIV_BY_ZERO_ID = "IDL:test/DivByZero:1.0";

    static ORB orb;
    static ORB peer;
    static String calcIor;
    static String missingIor;
    static String forwardingIor;
    /**
     * Static so the oneway test can poll the same servant's notes queue that the peer fills.
     */
    static final CalcServant servant = new CalcServant();
    /**
     * Counts preinvoke calls on the locating POA; the forwarding test reads it before and after
     * its calls.
     */
    static final AtomicInteger forwards = new AtomicInteger();

    @BeforeAll
    static void start() throws Exception {
        peer = Orbs.peer();
        POA root = POAHelper.narrow(peer.resolve_initial_references("RootPOA"));
        // A POA manager starts in the holding state, which queues requests, so it is activated
        // before any reference is handed out.
        root.the_POAManager().activate();
        // RootPOA has the implicit activation policy, so this call also activates the servant.
        org.omg.CORBA.Object calc = root.servant_to_reference(servant);
        calcIor = peer.object_to_string(calc);
        // Creates a reference whose id "gone" was never activated, so requests on it find no
        // servant in the active object map.
        missingIor = peer.object_to_string(root.create_reference_with_id("gone".getBytes(), CALC_ID));

        // With NON_RETAIN and USE_SERVANT_MANAGER, the manager must be a ServantLocator, and its
        // preinvoke runs for every request.
        POA locating = root.create_POA("locating", root.the_POAManager(), new Policy[] {
            root.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER),
            root.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN)});
        locating.set_servant_manager(new Forwarder(calc));
        forwardingIor = peer.object_to_string(locating.create_reference_with_id("fwd".getBytes(), CALC_ID));

        orb = Orbs.ours();
    }

    @AfterAll
    static void stop() {
        orb.destroy();
        peer.destroy();
    }

    static Calc calc(String ior) {
        Calc stub = new Calc();
        // Calc is not created by a helper's narrow, so the delegate is moved over by hand; the
        // stub's _request and _invoke then go through this ORB's client path for that IOR.
        stub._set_delegate(((ObjectImpl) orb.string_to_object(ior))._get_delegate());
        return stub;
    }

    @Test
    void staticStubCallReturnsResultAndOutArgument() throws Exception {
        IntHolder remainder = new IntHolder();
        // 14 / 3 gives quotient 4, and the remainder 2 comes back through the holder.
        assertEquals(4, calc(calcIor).divide(14, 3, remainder));
        assertEquals(2, remainder.value);
    }

    @Test
    void isAAsksTheServerForTypesTheStubDoesNotKnow() {
        Calc stub = calc(calcIor);
        assertTrue(stub._is_a(CALC_ID));
        // The stub's _ids lists only CALC_ID, so a true answer for BASE_ID must come from the
        // servant's _all_interfaces on the server.
        assertTrue(stub._is_a(BASE_ID));
        assertFalse(stub._is_a("IDL:test/Other:1.0"));
    }

    @Test
    void nonExistentIsTrueOnlyForAnUnknownObject() {
        assertFalse(calc(calcIor)._non_existent());
        // Only the reference with the never-activated id reports true.
        assertTrue(calc(missingIor)._non_existent());
    }

    @Test
    void unknownObjectKeyIsObjectNotExist() {
        assertThrows(OBJECT_NOT_EXIST.class, () -> calc(missingIor).divide(1, 1, new IntHolder()));
    }

    @Test
    void onewayCallReachesTheServant() throws Exception {
        // note is sent without expecting a response, so the call returns without a reply, and the
        // test waits up to 10 seconds for the servant to record the text.
        calc(calcIor).note("hello");
        assertEquals("hello", servant.notes.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void userExceptionIsApplicationExceptionWithItsBody() {
        // A divisor of 0 makes the servant write an exception reply holding the repository id and
        // then the dividend, 9.
        ApplicationException e = assertThrows(ApplicationException.class,
                () -> calc(calcIor).divide(9, 0, new IntHolder()));
        assertEquals(DIV_BY_ZERO_ID, e.getId());
        InputStream body = e.getInputStream();
        // The body stream from ApplicationException is positioned at the start, so the repository
        // id is read again before the dividend.
        assertEquals(DIV_BY_ZERO_ID, body.read_string());
        assertEquals(9, body.read_long());
    }

    @Test
    void systemExceptionKeepsMinorAndCompletion() {
        // The servant throws NO_PERMISSION with minor 7 and COMPLETED_YES; both must survive the
        // trip in the reply.
        NO_PERMISSION e = assertThrows(NO_PERMISSION.class, () -> calc(calcIor).fail());
        assertEquals(7, e.minor);
        assertEquals(CompletionStatus.COMPLETED_YES, e.completed);
    }

    @Test
    void dynamicRequestReturnsResultAndOutArgument() {
        // A DII request to the same operation: 14 / 4 gives result 3 and remainder 2.
        Request r = calc(calcIor)._request("divide");
        r.add_in_arg().insert_long(14);
        r.add_in_arg().insert_long(4);
        Any remainder = r.add_out_arg();
        // The out argument and the return value get TypeCodes so the reply's longs can be
        // unmarshalled into them.
        remainder.type(orb.get_primitive_tc(TCKind.tk_long));
        r.set_return_type(orb.get_primitive_tc(TCKind.tk_long));
        r.invoke();
        assertNull(r.env().exception());
        assertEquals(3, r.return_value().extract_long());
        assertEquals(2, remainder.extract_long());
    }

    @Test
    void dynamicRequestPutsAListedUserExceptionInItsEnvironment() throws Exception {
        Request r = calc(calcIor)._request("divide");
        r.add_in_arg().insert_long(5);
        r.add_in_arg().insert_long(0);
        r.add_out_arg().type(orb.get_primitive_tc(TCKind.tk_long));
        r.set_return_type(orb.get_primitive_tc(TCKind.tk_long));
        // The exception TypeCode matches the servant's body of one long after the id; listing it
        // in exceptions() lets the reply be decoded into UnknownUserException, with the body in
        // its Any.
        TypeCode divByZero = orb.create_exception_tc(DIV_BY_ZERO_ID, "DivByZero",
                new StructMember[] {new StructMember("dividend", orb.get_primitive_tc(TCKind.tk_long), null)});
        r.exceptions().add(divByZero);
        r.invoke();
        UnknownUserException e = (UnknownUserException) r.env().exception();
        assertEquals(DIV_BY_ZERO_ID, e.except.type().id());
    }

    @Test
    void locationForwardIsFollowedAndKept() throws Exception {
        // The first call hits the locator, which forwards to the active object, so 6 / 3 = 2. The
        // second call, 9 / 3 = 3, uses the forwarded target directly, so the counter grows by
        // exactly one.
        Calc stub = calc(forwardingIor);
        int before = forwards.get();
        assertEquals(2, stub.divide(6, 3, new IntHolder()));
        assertEquals(3, stub.divide(9, 3, new IntHolder()));
        assertEquals(before + 1, forwards.get());
    }

    /**
     * Client stub of the test interface.
     */
    static class Calc extends ObjectImpl {
        @Override
        public String[] _ids() {
            return new String[] {CALC_ID};
        }

        /**
         * Writes both ints in the order the servant reads them, then reads quotient and remainder
         * from the reply. ApplicationException from a user exception reply is passed to the
         * caller.
         */
        int divide(int a, int b, IntHolder remainder) throws ApplicationException {
            InputStream in = null;
            try {
                // true asks for a response; the returned stream already holds the request header
                // for this object.
                OutputStream out = _request("divide", true);
                out.write_long(a);
                out.write_long(b);
                in = _invoke(out);
                int quotient = in.read_long();
                remainder.value = in.read_long();
                return quotient;
            } catch (RemarshalException e) {
                // RemarshalException means the request must be sent again from the start, so the
                // call repeats with the same arguments.
                return divide(a, b, remainder);
            } finally {
                // Runs for every exit path; in is still null when _invoke threw before returning a
                // reply.
                _releaseReply(in);
            }
        }

        void fail() {
            try {
                _invoke(_request("fail", true));
            } catch (RemarshalException e) {
                fail();
            } catch (ApplicationException e) {
                // fail declares no user exceptions, so an application exception becomes a test
                // failure carrying its repository id; system exceptions pass through unchanged.
                throw new AssertionError(e.getId());
            }
        }

        void note(String text) throws ApplicationException {
            try {
                // false marks the request oneway, so the stream returned by _invoke is never read.
                OutputStream out = _request("note", false);
                out.write_string(text);
                _invoke(out);
            } catch (RemarshalException e) {
                note(text);
            }
        }
    }

    /**
     * The peer's servant of the test interface.
     */
    static class CalcServant extends Servant implements InvokeHandler {
        /**
         * A blocking queue because the peer's request thread adds to it while the test thread
         * polls.
         */
        final BlockingQueue<String> notes = new LinkedBlockingQueue<String>();

        @Override
        public String[] _all_interfaces(POA poa, byte[] objectId) {
            // Answers remote _is_a queries with both the Calc id and the Base id.
            return new String[] {CALC_ID, BASE_ID};
        }

        @Override
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            switch (op) {
            case "divide": {
                int a = in.read_long();
                int b = in.read_long();
                if (b == 0) {
                    // A user exception body must begin with the exception's repository id,
                    // followed by its members; here the only member is the dividend.
                    OutputStream out = rh.createExceptionReply();
                    out.write_string(DIV_BY_ZERO_ID);
                    out.write_long(a);
                    return out;
                }
                OutputStream out = rh.createReply();
                // Java integer division truncates toward zero, so for 14 and 3 the reply holds 4
                // and then 2.
                out.write_long(a / b);
                out.write_long(a % b);
                return out;
            }
            case "note":
                notes.add(in.read_string());
                // No reply stream is built for the oneway operation.
                return null;
            case "fail":
                // A system exception thrown here goes back to the client as a system exception
                // reply carrying minor 7 and COMPLETED_YES.
                throw new NO_PERMISSION("denied", 7, CompletionStatus.COMPLETED_YES);
            default:
                // Any other operation name gets BAD_OPERATION.
                throw new org.omg.CORBA.BAD_OPERATION(op);
            }
        }
    }

    /**
     * Servant locator of the peer that forwards every request to one object.
     */
    static class Forwarder extends LocalObject implements ServantLocator {
        private final org.omg.CORBA.Object target;

        Forwarder(org.omg.CORBA.Object target) {
            this.target = target;
        }

        /**
         * Never returns a servant: each call counts itself and then redirects the client to target
         * through ForwardRequest.
         */
        public Servant preinvoke(byte[] oid, POA adapter, String operation, CookieHolder cookie)
                throws ForwardRequest {
            forwards.incrementAndGet();
            throw new ForwardRequest(target);
        }

        public void postinvoke(byte[] oid, POA adapter, String operation, Object cookie, Servant servant) {
        }
    }
}

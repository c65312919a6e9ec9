/*
 * Serves hand-written CORBA servants registered with ORB.connect and calls them through the
 * portable stub API. Echo dispatches on the operation name the way a generated skeleton would.
 * served connects a new Echo to one ORB and returns a reference that another ORB made from its IOR
 * string. callEcho makes the full round trip: _request, write the argument, _invoke, read the
 * result and out argument, then _releaseReply. The two loopback ORBs are shared by all tests. A
 * test that needs the peer ORB creates it and destroys it in finally.
 */
package com.ibm.CORBA.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTF_REPOS;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Objects served with ORB.connect, called by the peer ORB and by a second
 * ORB of this broker.
 */
class ServerTest {

    static ORB orb;
    static ORB other;

    @BeforeAll
    static void start() {
        orb = Orbs.loopback();
        other = Orbs.loopback();
    }

    @AfterAll
    static void stop() {
        orb.shutdown(true);
        other.shutdown(true);
    }

    /**
     * A servant as an IDL compiler would write its skeleton: string echo(in
     * string s, out long length), wstring wecho(in wstring s), void fail()
     * raises (Failed), void crash(), void bug(), oneway void note(in string s).
     */
    static final class Echo extends ObjectImpl implements InvokeHandler {
        /**
         * The oneway note operation fills this queue. The caller gets no reply for that call, so
         * the test waits on the queue with a timeout instead.
         */
        final BlockingQueue<String> notes = new LinkedBlockingQueue<>();

        @Override
        public String[] _ids() {
            // This repository id is what _is_a matches on the caller's side.
            return new String[] {"IDL:test/Echo:1.0"};
        }

        @Override
        public OutputStream _invoke(String op, InputStream in, ResponseHandler handler) {
            // An operation name outside the cases below raises BAD_OPERATION.
            switch (op) {
                case "echo": {
                    String s = in.read_string();
                    // The return value is written before the out argument, as IDL orders them. For
                    // "hi" that is "echo hi" followed by the length 2.
                    OutputStream out = handler.createReply();
                    out.write_string("echo " + s);
                    out.write_long(s.length());
                    return out;
                }
                case "wecho": {
                    String s = in.read_wstring();
                    OutputStream out = handler.createReply();
                    out.write_wstring("echo " + s);
                    return out;
                }
                case "fail": {
                    // An exception reply body starts with the repository id, then the members. The
                    // caller reads both from the ApplicationException stream.
                    OutputStream out = handler.createExceptionReply();
                    out.write_string("IDL:test/Failed:1.0");
                    out.write_string("no luck");
                    return out;
                }
                case "crash":
                    // Minor code 5 and COMPLETED_YES must reach the caller unchanged.
                    throw new NO_PERMISSION("denied", 5, CompletionStatus.COMPLETED_YES);
                case "bug":
                    // A non-CORBA runtime exception reaches the caller as UNKNOWN with
                    // COMPLETED_MAYBE.
                    throw new IllegalStateException("bug");
                case "note":
                    notes.add(in.read_string());
                    return handler.createReply();
                default:
                    throw new BAD_OPERATION(op);
            }
        }
    }

    /** Calls echo("hi") on the reference and checks the result and out argument. */
    static void callEcho(org.omg.CORBA.Object ref) throws Exception {
        ObjectImpl stub = (ObjectImpl) ref;
        // The argument true asks for a response, so _invoke waits for the reply stream.
        OutputStream out = stub._request("echo", true);
        out.write_string("hi");
        InputStream in = stub._invoke(out);
        assertEquals("echo hi", in.read_string());
        assertEquals(2, in.read_long());
        // The reply is released only after the result and the out argument have both been read.
        stub._releaseReply(in);
    }

    static ObjectImpl served(ORB server, ORB client) {
        Echo echo = new Echo();
        server.connect(echo);
        return (ObjectImpl) client.string_to_object(server.object_to_string(echo));
    }

    @Test
    void peerClientCallsConnectedServant() throws Exception {
        // The peer ORB is destroyed in finally, so a failed assertion does not leave it running.
        ORB peer = Orbs.peer();
        try {
            ObjectImpl ref = served(orb, peer);
            callEcho(ref);
            assertTrue(ref._is_a("IDL:test/Echo:1.0"));
            assertFalse(ref._is_a("IDL:test/Other:1.0"));
            assertFalse(ref._non_existent());
        } finally {
            peer.destroy();
        }
    }

    @Test
    void twoBrokerOrbsCallEachOther() throws Exception {
        callEcho(served(orb, other));
        callEcho(served(other, orb));
    }

    @Test
    void wideStringsGoWithTheCodeSetsOfTheReference() throws Exception {
        // The text mixes accented Latin characters with CJK characters. Both the broker client and
        // the peer client must send and receive it through the wide code set negotiated for the
        // reference.
        String text = "Gr\u00fc\u00dfe \u4e16\u754c";
        ORB peer = Orbs.peer();
        try {
            for (ObjectImpl ref : new ObjectImpl[] {served(orb, other), served(orb, peer)}) {
                OutputStream out = ref._request("wecho", true);
                out.write_wstring(text);
                InputStream in = ref._invoke(out);
                assertEquals("echo " + text, in.read_wstring());
                ref._releaseReply(in);
            }
        } finally {
            peer.destroy();
        }
    }

    @Test
    void userExceptionReachesCallerWithRepidAndBody() {
        ObjectImpl ref = served(orb, other);
        ApplicationException e = assertThrows(ApplicationException.class,
                                              () -> ref._invoke(ref._request("fail", true)));
        assertEquals("IDL:test/Failed:1.0", e.getId());
        // The exception's stream starts at the repository id, so that id is read before the member
        // "no luck".
        assertEquals("IDL:test/Failed:1.0", e.getInputStream().read_string());
        assertEquals("no luck", e.getInputStream().read_string());
    }

    @Test
    void systemExceptionKeepsMinorAndCompletion() {
        ObjectImpl ref = served(orb, other);
        NO_PERMISSION e = assertThrows(NO_PERMISSION.class,
                                       () -> ref._invoke(ref._request("crash", true)));
        assertEquals(5, e.minor);
        assertEquals(CompletionStatus.COMPLETED_YES, e.completed);
    }

    @Test
    void servantRuntimeExceptionIsUnknown() {
        ObjectImpl ref = served(orb, other);
        UNKNOWN e = assertThrows(UNKNOWN.class, () -> ref._invoke(ref._request("bug", true)));
        assertEquals(CompletionStatus.COMPLETED_MAYBE, e.completed);
    }

    @Test
    void interfaceOfAnyServantIsIntfRepos() {
        // Asking any servant for its interface definition raises INTF_REPOS.
        assertThrows(INTF_REPOS.class, () -> served(orb, other)._get_interface_def());
    }

    @Test
    void onewayRunsOnServant() throws Exception {
        Echo echo = new Echo();
        orb.connect(echo);
        ObjectImpl ref = (ObjectImpl) other.string_to_object(orb.object_to_string(echo));
        // The argument false makes the request oneway. _invoke returns without a reply, and poll
        // gives null if nothing arrives within 10 seconds, which fails the check.
        OutputStream out = ref._request("note", false);
        out.write_string("quiet");
        ref._invoke(out);
        assertEquals("quiet", echo.notes.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void disconnectedObjectIsObjectNotExist() throws Exception {
        Echo echo = new Echo();
        orb.connect(echo);
        ObjectImpl ref = (ObjectImpl) other.string_to_object(orb.object_to_string(echo));
        callEcho(ref);
        // After disconnect, the reference that just worked gets OBJECT_NOT_EXIST.
        orb.disconnect(echo);
        assertThrows(OBJECT_NOT_EXIST.class, () -> callEcho(ref));
    }
}

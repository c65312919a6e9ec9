/*
 * Starts two ORBs in one process, a server with ServerInit and a client with ClientInit, each
 * named through the ORBInitializerClass property prefix so that ORB.init runs it. The server
 * connects an Echo servant, and the client builds a stub from the servant's stringified reference.
 * Each call passes through ClientSide and ServerSide. They append the interception points reached
 * to events and the outcome of rule probes to rules, and the tests compare both lists in order. A
 * value travels from a client PICurrent slot into a request service context, then into a server
 * slot, then to the servant, and a reply service context carries text back.
 */
package com.ibm.rmi.pi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.CORBA.iiop.Orbs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.CurrentHelper;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Portable interceptors between two ORBs of this broker: the initializers
 * run by ORB.init, the client and server interception points of a call,
 * service contexts and PICurrent slots passed along, and the IOR
 * interceptor's component in the reference orb.connect makes.
 */
class InterceptorTest {

    /**
     * Ids of the request and reply service contexts and the tag of the IOR component; client and
     * server share these constants, and that is how each side finds what the other added.
     */
    static final int CONTEXT_ID = 0x7E57;
    static final int REPLY_CONTEXT_ID = 0x7E58;
    static final int COMPONENT_TAG = 0x7E59;

    /**
     * Static lists, appended from interception points that can run on ORB threads and read by the
     * test thread; clear() empties both before each test so every test sees only its own entries.
     */
    static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    static final List<String> rules = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Slot ids set by the initializers during ORB.init and read later by the interceptors and the
     * servant.
     */
    static int clientSlot;
    static int serverSlot;
    /**
     * The string the servant read from the server slot, or the exception text if reading it
     * failed.
     */
    static String servantSaw;

    static ORB server;
    static ORB client;
    static ObjectImpl echo;

    @BeforeAll
    static void start() {
        // The server is set up first, so the reference connect makes goes through its IOR
        // interceptor and carries the component the client later looks up.
        server = orb(ServerInit.class);
        client = orb(ClientInit.class);
        Echo servant = new Echo();
        server.connect(servant);
        echo = (ObjectImpl) client.string_to_object(server.object_to_string(servant));
    }

    static ORB orb(Class<?> initializer) {
        // The initializer class is taken from the part of the property name after the prefix, so
        // the property value is left empty.
        return Orbs.loopback("org.omg.PortableInterceptor.ORBInitializerClass." + initializer.getName(), "");
    }

    @AfterAll
    static void stop() {
        // shutdown(true) waits for requests in progress to complete before returning.
        client.shutdown(true);
        server.shutdown(true);
    }

    @BeforeEach
    void clear() {
        events.clear();
        rules.clear();
    }

    @Test
    void initializersRanAtInit() throws Exception {
        // Resolving PICurrent in pre_init, and using a slot inside post_init, are both expected to
        // raise BAD_INV_ORDER with minor 14.
        assertEquals(List.of("pre_init", "resolve 14 in pre_init", "post_init", "get_slot 14 in post_init"),
                ClientInit.ran);
        // The ORBInitInfo kept from post_init no longer works once init is over, and it refuses
        // slot allocation with OBJECT_NOT_EXIST.
        assertThrows(OBJECT_NOT_EXIST.class, () -> ClientInit.kept.allocate_slot_id());
        Current current = CurrentHelper.narrow(client.resolve_initial_references("PICurrent"));
        Any[] seen = new Any[1];
        // A thread that never set the slot sees it empty, as an Any of kind tk_null.
        Thread fresh = new Thread(() -> {
            try {
                seen[0] = current.get_slot(clientSlot);
            } catch (InvalidSlot e) {
                rules.add(e.toString());
            }
        });
        fresh.start();
        fresh.join();
        assertEquals(TCKind.tk_null, seen[0].type().kind());
        // The client allocated a single slot, so the next id is invalid.
        assertThrows(InvalidSlot.class, () -> current.get_slot(clientSlot + 1));
    }

    @Test
    void callPassesContextsAndSlots() throws Exception {
        Current current = CurrentHelper.narrow(client.resolve_initial_references("PICurrent"));
        Any value = client.create_any();
        value.insert_string("from the caller");
        // The slot is set on the test thread's PICurrent; send_request reads it through the
        // request info and sends it as context CONTEXT_ID.
        current.set_slot(clientSlot, value);

        // A stub-style call with a response expected: the request is built and invoked by hand,
        // and the reply is released after reading.
        OutputStream out = echo._request("echo", true);
        out.write_string("hello");
        InputStream in = echo._invoke(out);
        assertEquals("hello", in.read_string());
        echo._releaseReply(in);

        // Client send, server receipt of the contexts and then of the request, server reply, then
        // client reply, in that order.
        assertEquals(List.of("send_request", "receive_request_service_contexts from the caller",
                "receive_request IDL:test/Echo:1.0", "send_reply", "receive_reply from the server"), events);
        // the slot the server interceptor set reached the servant's thread
        assertEquals("from the caller", servantSaw);
        // the rules checked inside the interception points
        assertEquals(List.of("duplicate context 15", "reply_status 14 in send_request",
                "arguments 1 for a stub", "component tagged", "received_exception 14 in receive_reply",
                "result 1 for a stub"), rules);
    }

    @Test
    void dynamicRequestShowsArgumentsAndResult() {
        // For a dynamic request the request info exposes arguments and result, so the rules list
        // shows the string where a stub call shows NO_RESOURCES minor 1.
        Request request = echo._request("echo");
        request.add_in_arg().insert_string("dynamic");
        request.set_return_type(client.get_primitive_tc(TCKind.tk_string));
        request.invoke();
        assertEquals("dynamic", request.return_value().extract_string());
        assertEquals(List.of("duplicate context 15", "reply_status 14 in send_request",
                "arguments dynamic", "component tagged", "received_exception 14 in receive_reply",
                "result dynamic"), rules);
    }

    @Test
    void systemExceptionGoesToExceptionPoints() throws Exception {
        Current current = CurrentHelper.narrow(client.resolve_initial_references("PICurrent"));
        Any value = client.create_any();
        value.insert_string("failing caller");
        current.set_slot(clientSlot, value);

        // The fail operation makes the servant throw BAD_OPERATION with minor 7 before it reads
        // any argument.
        OutputStream out = echo._request("fail", true);
        BAD_OPERATION e = assertThrows(BAD_OPERATION.class, () -> echo._invoke(out));
        assertEquals(7, e.minor);
        // On failure the reply points are replaced by the exception points. The server records the
        // exception's repository id, and the client records the id plus the minor 7 read from the
        // exception Any.
        assertEquals(List.of("send_request", "receive_request_service_contexts failing caller",
                "receive_request IDL:test/Echo:1.0", "send_exception IDL:omg.org/CORBA/BAD_OPERATION:1.0",
                "receive_exception IDL:omg.org/CORBA/BAD_OPERATION:1.0 7"), events);
    }

    static String text(byte[] data) {
        // Decodes service context and component data, which this test always writes as UTF-8.
        return new String(data, StandardCharsets.UTF_8);
    }

    /** Registers the client interceptor and reserves a slot. */
    public static class ClientInit extends LocalObject implements ORBInitializer {
        /**
         * ran records each initializer step, and kept holds the init info for use after ORB.init;
         * initializersRanAtInit checks both.
         */
        static final List<String> ran = new ArrayList<String>();
        static ORBInitInfo kept;

        public void pre_init(ORBInitInfo info) {
            ran.add("pre_init");
            try {
                // Expected to throw BAD_INV_ORDER in pre_init. The minor is stored without the OMG
                // vendor id by XOR, so OMGVMCID|14 becomes 14.
                info.resolve_initial_references("PICurrent");
            } catch (BAD_INV_ORDER e) {
                ran.add("resolve " + (e.minor ^ OMGVMCID.value) + " in pre_init");
            } catch (InvalidName e) {
                // An InvalidName is recorded as text, so the list comparison fails and shows it.
                ran.add(e.toString());
            }
        }

        public void post_init(ORBInitInfo info) {
            ran.add("post_init");
            kept = info;
            // Slots can only be allocated during init; the kept info refuses this call later.
            clientSlot = info.allocate_slot_id();
            try {
                info.add_client_request_interceptor(new ClientSide());
                // Reading a slot while post_init is still running is expected to raise
                // BAD_INV_ORDER, recorded with its minor.
                CurrentHelper.narrow(info.resolve_initial_references("PICurrent")).get_slot(clientSlot);
            } catch (BAD_INV_ORDER e) {
                ran.add("get_slot " + (e.minor ^ OMGVMCID.value) + " in post_init");
            } catch (Exception e) {
                // Any other failure is recorded as text, so the list comparison shows it.
                ran.add(e.toString());
            }
        }
    }

    /** Registers the server and IOR interceptors and reserves a slot. */
    public static class ServerInit extends LocalObject implements ORBInitializer {
        public void pre_init(ORBInitInfo info) {
        }

        public void post_init(ORBInitInfo info) {
            serverSlot = info.allocate_slot_id();
            try {
                ServerSide interceptor = new ServerSide();
                info.add_server_request_interceptor(interceptor);
                // One object serves as both the server request interceptor and the IOR
                // interceptor.
                info.add_ior_interceptor(interceptor);
            } catch (Exception e) {
                // Checked failures are rethrown unchecked, so that they surface from ORB.init
                // instead of being lost.
                throw new IllegalStateException(e);
            }
        }
    }

    static class ClientSide extends LocalObject implements ClientRequestInterceptor {
        public String name() {
            return "client";
        }

        public void destroy() {
        }

        /**
         * Sends the caller's slot string, or "none" when the slot holds no string, as a service
         * context. It then probes calls that must fail at this point and records each outcome in
         * rules.
         */
        public void send_request(ClientRequestInfo ri) {
            events.add("send_request");
            String sent = "none";
            try {
                Any slot = ri.get_slot(clientSlot);
                if (slot.type().kind() == TCKind.tk_string) {
                    sent = slot.extract_string();
                }
            } catch (InvalidSlot e) {
                rules.add(e.toString());
            }
            ServiceContext sc = new ServiceContext(CONTEXT_ID, sent.getBytes(StandardCharsets.UTF_8));
            ri.add_request_service_context(sc, false);
            try {
                // Adding the same id again without replace must raise BAD_INV_ORDER, minor 15.
                ri.add_request_service_context(sc, false);
            } catch (BAD_INV_ORDER e) {
                rules.add("duplicate context " + (e.minor ^ OMGVMCID.value));
            }
            try {
                // No reply exists yet, so reply_status raises BAD_INV_ORDER minor 14.
                ri.reply_status();
            } catch (BAD_INV_ORDER e) {
                rules.add("reply_status " + (e.minor ^ OMGVMCID.value) + " in send_request");
            }
            try {
                // A stub call exposes no argument list and raises NO_RESOURCES minor 1; a dynamic
                // request yields its string argument.
                rules.add("arguments " + ri.arguments()[0].argument.extract_string());
            } catch (NO_RESOURCES e) {
                rules.add("arguments " + (e.minor ^ OMGVMCID.value) + " for a stub");
            }
            // Reads the component the server's IOR interceptor added when the servant was
            // connected.
            TaggedComponent c = ri.get_effective_component(COMPONENT_TAG);
            rules.add("component " + text(c.component_data));
        }

        public void send_poll(ClientRequestInfo ri) {
        }

        public void receive_reply(ClientRequestInfo ri) {
            // Decodes the reply context that ServerSide.send_reply added.
            events.add("receive_reply " + text(ri.get_reply_service_context(REPLY_CONTEXT_ID).context_data));
            try {
                // received_exception belongs in receive_exception, so calling it here raises
                // BAD_INV_ORDER minor 14.
                ri.received_exception();
            } catch (BAD_INV_ORDER e) {
                rules.add("received_exception " + (e.minor ^ OMGVMCID.value) + " in receive_reply");
            }
            try {
                // As with arguments, a stub call has no result here and raises NO_RESOURCES minor
                // 1.
                rules.add("result " + ri.result().extract_string());
            } catch (NO_RESOURCES e) {
                rules.add("result " + (e.minor ^ OMGVMCID.value) + " for a stub");
            }
        }

        public void receive_exception(ClientRequestInfo ri) {
            // The exception Any holds the system exception's repository id first, skipped here,
            // then its minor as an unsigned long, such as 7 from the servant.
            InputStream in = ri.received_exception().create_input_stream();
            in.read_string();
            events.add("receive_exception " + ri.received_exception_id() + " " + in.read_ulong());
        }

        public void receive_other(ClientRequestInfo ri) {
            events.add("receive_other");
        }
    }

    /** The server's request interceptor, and its IOR interceptor adding a component. */
    static class ServerSide extends LocalObject implements ServerRequestInterceptor, IORInterceptor {
        public String name() {
            return "server";
        }

        public void destroy() {
        }

        public void receive_request_service_contexts(ServerRequestInfo ri) {
            // Decodes the client's context and copies it into the server slot; the test expects
            // the servant to see that slot through PICurrent.
            String sent = text(ri.get_request_service_context(CONTEXT_ID).context_data);
            events.add("receive_request_service_contexts " + sent);
            Any value = server.create_any();
            value.insert_string(sent);
            try {
                ri.set_slot(serverSlot, value);
            } catch (InvalidSlot e) {
                rules.add(e.toString());
            }
        }

        public void receive_request(ServerRequestInfo ri) {
            // For Echo this is the first id that _ids returns, IDL:test/Echo:1.0.
            events.add("receive_request " + ri.target_most_derived_interface());
        }

        public void send_reply(ServerRequestInfo ri) {
            events.add("send_reply");
            ri.add_reply_service_context(new ServiceContext(REPLY_CONTEXT_ID,
                    "from the server".getBytes(StandardCharsets.UTF_8)), false);
        }

        public void send_exception(ServerRequestInfo ri) {
            // Reads only the repository id, the first string in the exception Any.
            events.add("send_exception " + ri.sending_exception().create_input_stream().read_string());
        }

        public void send_other(ServerRequestInfo ri) {
            events.add("send_other");
        }

        /**
         * Runs when the server creates a reference, adding the component the client reads with
         * get_effective_component.
         */
        public void establish_components(IORInfo info) {
            info.add_ior_component(new TaggedComponent(COMPONENT_TAG,
                    "tagged".getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * Servant dispatched by the server ORB through InvokeHandler; it echoes its one string
     * argument back.
     */
    static class Echo extends ObjectImpl implements InvokeHandler {
        public String[] _ids() {
            return new String[] {"IDL:test/Echo:1.0"};
        }

        public OutputStream _invoke(String method, InputStream in, ResponseHandler rh) {
            if (method.equals("fail")) {
                // Raised before any argument is read, marked COMPLETED_YES, with the minor 7 that
                // the test checks.
                throw new BAD_OPERATION("failed", 7, CompletionStatus.COMPLETED_YES);
            }
            String text = in.read_string();
            try {
                // Reads the server slot through PICurrent on the thread running the servant; any
                // failure is kept as text so the test shows it.
                Current current = CurrentHelper.narrow(server.resolve_initial_references("PICurrent"));
                servantSaw = current.get_slot(serverSlot).extract_string();
            } catch (Exception e) {
                servantSaw = e.toString();
            }
            // The reply holds the argument unchanged.
            OutputStream out = rh.createReply();
            out.write_string(text);
            return out;
        }
    }
}

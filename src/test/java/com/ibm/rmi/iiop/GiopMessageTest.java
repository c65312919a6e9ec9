/*
 * Builds GIOP messages with the package's Message helpers and CDROutputHandler, then reads them
 * back with IIOPInputStream, RequestMessage and ClientResponseReader to check header and body
 * layouts for GIOP 1.0, 1.1 and 1.2. Most tests concatenate such messages into Wire, an in-memory
 * TransportConnection, and drive a Connection by hand. They register pending request ids, call
 * readAndDispatch once per message on the wire, and then collect results with awaitReply. This
 * checks routing by request id, joining of fragments, error replies, and closing. One
 * parameterized test puts a socket relay between real loopback and peer ORBs and inspects the
 * copied bytes for fragmentation. The static orb is shared by every test for encoding and for
 * Connection, and is destroyed after all tests.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.CORBA.iiop.IIOPInputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Orbs;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.nio.Sink;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.jtc.orb.nio.CDROutputHandler;
import com.ibm.rmi.corba.ClientSubcontract;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * GIOP message layouts and the reader side of a connection, fed with
 * messages over an in-memory transport connection.
 */
class GiopMessageTest {

    static ORB orb;

    @BeforeAll
    static void start() {
        // The package's own ORB class is needed by CDROutputHandler, IIOPInputStream and
        // Connection.
        orb = (ORB) Orbs.ours();
    }

    @AfterAll
    static void stop() {
        orb.destroy();
    }

    @Test
    void headerSizeByteOrderAndAlignedBody() {
        CDROutputHandler out = new CDROutputHandler(orb, new Sink(), true);
        // Writes the 12-byte header with version 1.2 and type Request; the size field holds its
        // final value only once toMessageBytes builds the array, as the checks on byte 8 and
        // msgSize show.
        Message.writeHeader(out, (byte) 2, Message.REQUEST);
        RequestMessage sent = new RequestMessage(9, true, new ObjectKey(new byte[] { 1, 2, 3 }), "op");
        sent.addServiceContext(new ServiceContext(0x42, new byte[] { 7 }));
        sent.write(out, (byte) 2);
        // Offset where the request body starts; in GIOP 1.2 it is padded to a multiple of 8, which
        // the check on bodyStart % 8 proves.
        int bodyStart = out.getSize();
        out.write_long(1234);
        byte[] message = Message.toMessageBytes(out);

        // The header is the magic, version 1.2, the flags byte with the little-endian bit, and the
        // message type.
        assertArrayEquals(new byte[] { 'G', 'I', 'O', 'P', 1, 2, Message.FLAG_LITTLE_ENDIAN, Message.REQUEST },
                          Arrays.copyOf(message, 8));
        assertEquals(message.length - Message.HEADER_SIZE, Message.msgSize(message));
        // Only the low byte is compared; that suffices because the encoding is little-endian and
        // the message is shorter than 256 bytes.
        assertEquals(message.length - Message.HEADER_SIZE, message[8] & 0xFF); // little-endian size
        // In GIOP 1.2 the request header starts with the request id right after the 12-byte
        // message header.
        assertEquals(9, message[12]); // 1.2: request id first
        assertEquals(0, bodyStart % 8);

        IIOPInputStream in = new IIOPInputStream(orb, message, message.length, null);
        RequestMessage read = RequestMessage.read(in, in.getGIOPMinor());
        assertEquals(9, read.getRequestId());
        assertTrue(read.isResponseExpected());
        assertEquals(new ObjectKey(new byte[] { 1, 2, 3 }), read.getObjectKey());
        assertEquals("op", read.getOperation());
        assertArrayEquals(new byte[] { 7 }, read.getServiceContext(0x42).getContextData());
        // After the request header is read, the stream sits at the same padded offset the writer
        // used, so the long 1234 reads back correctly.
        assertEquals(bodyStart, in.get_offset());
        assertEquals(1234, in.read_long());
    }

    @Test
    void giop10RequestStartsWithServiceContextsAndCarriesPrincipal() {
        CDROutputHandler out = new CDROutputHandler(orb, new Sink());
        // Switches this handler to GIOP 1.0, where the request header starts with the service
        // context list instead of the request id.
        out.setGIOPVersion((byte) 1, (byte) 0);
        Message.writeHeader(out, (byte) 0, Message.REQUEST);
        RequestMessage sent = new RequestMessage(5, false, new ObjectKey(new byte[] { 4 }), "ping");
        sent.addServiceContext(new ServiceContext(1, new byte[0]));
        sent.write(out, (byte) 0);
        byte[] message = Message.toMessageBytes(out);

        // The ulong right after the message header is the service context count, 1, which shows
        // the 1.0 field order.
        assertEquals(1, Message.getInt(message, 12)); // one service context
        IIOPInputStream in = new IIOPInputStream(orb, message, message.length, null);
        RequestMessage read = RequestMessage.read(in, (byte) 0);
        assertEquals(5, read.getRequestId());
        assertEquals(false, read.isResponseExpected());
        assertEquals("ping", read.getOperation());
        // A GIOP 1.0 request carries a requesting principal; an empty octet sequence reads back as
        // length 0.
        assertEquals(0, read.getPrincipal().length);
        // Nothing follows the header, because the request has no body.
        assertTrue(in.isAtEnd());
    }

    @Test
    void repliesGoToTheirCallersByRequestId() throws IOException {
        // The wire delivers the reply for id 2 before the reply for id 1, so the values only match
        // if replies are routed by request id and not by arrival order.
        Wire wire = new Wire(reply((byte) 2, 2, 20), reply((byte) 2, 1, 10));
        Connection conn = connect(wire, false);
        // Request ids on a new connection start at 1 and increase by one.
        int first = conn.nextRequestId();
        int second = conn.nextRequestId();
        assertEquals(1, first);
        assertEquals(2, second);
        conn.registerPending(first);
        conn.registerPending(second);
        conn.readAndDispatch();
        conn.readAndDispatch();
        assertEquals(10, conn.awaitReply(first).read_long());
        assertEquals(20, conn.awaitReply(second).read_long());
    }

    @Test
    void giop12FragmentsJoinByRequestId() throws IOException {
        // Reply 7 carries longs 1 and 2 and is flagged as having more fragments. A complete reply
        // 8 arrives before the Fragment that carries 3.
        byte[] start = reply((byte) 2, 7, 1, 2);
        start[Message.FLAGS_OFFSET] |= Message.FLAG_MORE_FRAGMENTS;
        Wire wire = new Wire(start, reply((byte) 2, 8, 80), fragment((byte) 2, 7, 3));
        Connection conn = connect(wire, false);
        conn.registerPending(7);
        conn.registerPending(8);
        for (int i = 0; i < 3; i++) {
            // One readAndDispatch per message on the wire: start, reply 8, fragment.
            conn.readAndDispatch();
        }
        assertEquals(80, conn.awaitReply(8).read_long());
        ClientResponseReader whole = conn.awaitReply(7);
        assertEquals(7, whole.getRequestId());
        assertEquals(1, whole.read_long());
        assertEquals(2, whole.read_long());
        assertEquals(3, whole.read_long());
        // The joined reply ends after three longs, so the Fragment header added nothing to the
        // body beyond its request id.
        assertTrue(whole.isAtEnd());
    }

    @Test
    void giop11FragmentsJoinByOrder() throws IOException {
        // GIOP 1.1 Fragments carry no request id (fragment() writes none below minor 2, so -1 is
        // ignored); each one continues the message still open on the connection, and the middle
        // one is flagged to show another follows.
        byte[] start = reply((byte) 1, 4, 5);
        start[Message.FLAGS_OFFSET] |= Message.FLAG_MORE_FRAGMENTS;
        byte[] middle = fragment((byte) 1, -1, 6);
        middle[Message.FLAGS_OFFSET] |= Message.FLAG_MORE_FRAGMENTS;
        Wire wire = new Wire(start, middle, fragment((byte) 1, -1, 7));
        Connection conn = connect(wire, false);
        conn.registerPending(4);
        for (int i = 0; i < 3; i++) {
            conn.readAndDispatch();
        }
        ClientResponseReader whole = conn.awaitReply(4);
        assertEquals(5, whole.read_long());
        assertEquals(6, whole.read_long());
        assertEquals(7, whole.read_long());
    }

    @Test
    void malformedHeaderSendsMessageErrorAndCloses() throws IOException {
        // A valid header with its major version set to 2 is unsupported; the first header in the
        // loop instead has the wrong magic. Both must make the connection send a bare 12-byte
        // MessageError, close, and fail the waiter with COMM_FAILURE.
        byte[] bad = Message.headerOnly((byte) 2, Message.REPLY);
        bad[Message.MAJOR_OFFSET] = 2;
        for (byte[] header : new byte[][] { "GIOX\1\2\0\1\0\0\0\0".getBytes(), bad }) {
            Wire wire = new Wire(header);
            Connection conn = connect(wire, false);
            conn.registerPending(1);
            conn.readAndDispatch();
            assertTrue(wire.closed);
            byte[] sent = wire.out.toByteArray();
            assertEquals(Message.HEADER_SIZE, sent.length);
            assertTrue(Message.isValidHeader(sent));
            assertEquals(Message.MESSAGE_ERROR, sent[Message.TYPE_OFFSET]);
            assertThrows(COMM_FAILURE.class, () -> conn.awaitReply(1));
        }
    }

    @Test
    void closeConnectionFailsWaitersWithTransient() throws IOException {
        // A CloseConnection from the other side closes the transport, and the pending request 3
        // fails with TRANSIENT and COMPLETED_NO. Later sends fail with COMM_FAILURE and
        // COMPLETED_NO.
        Wire wire = new Wire(Message.headerOnly((byte) 2, Message.CLOSE_CONNECTION));
        Connection conn = connect(wire, false);
        conn.registerPending(3);
        conn.readAndDispatch();
        assertTrue(wire.closed);
        TRANSIENT t = assertThrows(TRANSIENT.class, () -> conn.awaitReply(3));
        assertEquals(CompletionStatus.COMPLETED_NO, t.completed);
        COMM_FAILURE cf = assertThrows(COMM_FAILURE.class, () -> conn.sendMessage(reply((byte) 2, 1, 1)));
        assertEquals(CompletionStatus.COMPLETED_NO, cf.completed);
    }

    @Test
    void serverSideCloseSendsCloseConnection() {
        // An empty wire is enough, because close on the server side only writes.
        Wire wire = new Wire();
        Connection conn = connect(wire, true);
        conn.close();
        assertTrue(wire.closed);
        byte[] sent = wire.out.toByteArray();
        assertEquals(Message.HEADER_SIZE, sent.length);
        assertEquals(Message.CLOSE_CONNECTION, sent[Message.TYPE_OFFSET]);
    }

    @Test
    void writeFailureBeforeAnyByteIsCompletedNo() {
        // The output stream fails on every write, so not one byte of the message reaches the
        // transport.
        Wire wire = new Wire() {
            @Override
            public OutputStream getOutputStream() {
                return new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        throw new IOException("reset");
                    }
                };
            }
        };
        Connection conn = connect(wire, false);
        conn.registerPending(1);
        COMM_FAILURE cf = assertThrows(COMM_FAILURE.class, () -> conn.sendMessage(reply((byte) 2, 1, 1)));
        assertEquals(CompletionStatus.COMPLETED_NO, cf.completed);
        assertTrue(wire.closed);
        // Only the send reports COMPLETED_NO; the request registered before the failed send is
        // failed with a different completion status.
        assertNotEquals(CompletionStatus.COMPLETED_NO,
                        assertThrows(COMM_FAILURE.class, () -> conn.awaitReply(1)).completed);
    }

    /**
     * A request and a reply past FragmentSize, through a relay that keeps the
     * bytes of each direction: this broker's side sends them in fragments
     * (FragmentSize 0: whole), the other side joins them; the peer's own
     * fragments are joined here.
     */
    @ParameterizedTest
    @CsvSource({"false, peer, ours, 1024", "false, ours, peer, 1024", "false, ours, ours, 1024",
                "true, peer, ours, 1024", "true, ours, peer, 1024", "true, ours, ours, 1024",
                "false, ours, ours, 0"})
    void largeRequestAndReplyGoInFragments(boolean channel, String server, String client, int fragmentSize)
            throws Exception {
        // Applied only to the loopback ORBs; an ORB from Orbs.peer() is created without these
        // settings.
        String[] settings = {"com.ibm.CORBA.UseChannelFramework", String.valueOf(channel),
                             "com.ibm.CORBA.FragmentSize", String.valueOf(fragmentSize)};
        org.omg.CORBA.ORB serverOrb = server.equals("peer") ? Orbs.peer() : Orbs.loopback(settings);
        org.omg.CORBA.ORB clientOrb = client.equals("peer") ? Orbs.peer() : Orbs.loopback(settings);
        Orbs.Echo echo = new Orbs.Echo();
        serverOrb.connect(echo);
        // Parses the server's IOR with the shared orb to get the port and object key that the
        // relay forwards to.
        com.ibm.rmi.Profile served = new com.ibm.rmi.IOR(orb, serverOrb.object_to_string(echo)).getProfile();
        ByteArrayOutputStream requests = new ByteArrayOutputStream();
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            relay(relay, served.getPort(), requests, replies);
            // Same object key as the served object, but the relay's port, so all traffic between
            // the two ORBs passes through the copy streams.
            String ior = new com.ibm.rmi.IOR(orb, "IDL:test/Echo:1.0", "127.0.0.1", relay.getLocalPort(),
                                             served.getObjectKeyObject()).stringify();
            ObjectImpl target = (ObjectImpl) clientOrb.string_to_object(ior);
            // A 5000-character string exceeds a 1024-byte fragment size in both the request and
            // the echoed reply.
            String big = "x".repeat(5000);
            org.omg.CORBA.portable.OutputStream out = target._request("echo", true);
            out.write_string(big);
            assertEquals(big, target._invoke(out).read_string());
            // For example, a size of 1024 gives 1008 with the channel framework and 1024 without;
            // a size of 0 gives 0, which assertFragments takes to mean one whole message.
            int first = fragmentSize - (channel ? 16 : 0); // the channel framework's header in that mode
            // The peer's own fragment sizes are not controlled here, so -1 accepts any first size
            // while still checking the flags and Fragment headers.
            assertFragments(requests.toByteArray(), Message.REQUEST, client.equals("peer") ? -1 : first);
            assertFragments(replies.toByteArray(), Message.REPLY, server.equals("peer") ? -1 : first);
        } finally {
            clientOrb.destroy();
            serverOrb.destroy();
        }
    }

    @Test
    void typeCodeSpanningFragmentsKeepsItsLength() throws Exception {
        class TypeCodeEcho extends ObjectImpl implements InvokeHandler {
            @Override
            public String[] _ids() {
                return new String[] {"IDL:test/TypeCodeEcho:1.0"};
            }

            @Override
            public org.omg.CORBA.portable.OutputStream _invoke(String op, org.omg.CORBA.portable.InputStream in,
                                                               ResponseHandler rh) {
                // The servant decodes the TypeCode and encodes it again, so the request's TypeCode
                // must survive unmarshalling across the client's 64-byte fragments.
                TypeCode tc = in.read_TypeCode();
                org.omg.CORBA.portable.OutputStream out = rh.createReply();
                out.write_TypeCode(tc);
                return out;
            }
        }
        StructMember[] members = new StructMember[6];
        for (int i = 0; i < members.length; i++) {
            // Six long member names make the encoded TypeCode span several 64-byte fragments.
            members[i] = new StructMember("a_long_member_name_" + i, orb.get_primitive_tc(TCKind.tk_long), null);
        }
        TypeCode big = orb.create_struct_tc("IDL:test/Big:1.0", "Big", members);
        org.omg.CORBA.ORB serverOrb = Orbs.loopback();
        org.omg.CORBA.ORB clientOrb = Orbs.loopback("com.ibm.CORBA.FragmentSize", "64");
        try {
            TypeCodeEcho echo = new TypeCodeEcho();
            serverOrb.connect(echo);
            ObjectImpl target = (ObjectImpl) clientOrb.string_to_object(serverOrb.object_to_string(echo));
            org.omg.CORBA.portable.OutputStream out = target._request("echo", true);
            out.write_TypeCode(big);
            // equal() compares structure, ids and member names, so a TypeCode whose length was
            // misread across a fragment boundary would fail here.
            assertTrue(big.equal(target._invoke(out).read_TypeCode()));
        } finally {
            clientOrb.destroy();
            serverOrb.destroy();
        }
    }

    /**
     * Checks the messages of the type and the Fragment messages in bytes: a
     * whole message if firstSize is 0; else a first message of firstSize
     * bytes (any size if -1) with the more fragments flag, then Fragments
     * with its request id, all flagged but the last.
     */
    private static void assertFragments(byte[] bytes, int type, int firstSize) {
        ArrayList<byte[]> messages = new ArrayList<>();
        // Walks the byte stream message by message: each end is the start plus the 12-byte header
        // plus the size read from that header. Messages of other types are skipped.
        for (int at = 0, end; at < bytes.length; at = end) {
            end = at + Message.HEADER_SIZE + Message.msgSize(Arrays.copyOfRange(bytes, at, at + Message.HEADER_SIZE));
            byte[] m = Arrays.copyOfRange(bytes, at, end);
            if (m[Message.TYPE_OFFSET] == type || m[Message.TYPE_OFFSET] == Message.FRAGMENT) {
                messages.add(m);
            }
        }
        assertEquals(type, messages.get(0)[Message.TYPE_OFFSET]);
        // A firstSize of 0 requires exactly one message; any other value requires at least one
        // Fragment after the first message.
        assertEquals(firstSize == 0, messages.size() == 1);
        if (firstSize > 0) {
            assertEquals(firstSize, messages.get(0).length);
        }
        for (int i = 0; i < messages.size(); i++) {
            byte[] m = messages.get(i);
            // Every message except the last must carry the more-fragments flag.
            assertEquals(i < messages.size() - 1, Message.hasMoreFragments(m));
            if (i > 0) {
                assertEquals(Message.FRAGMENT, m[Message.TYPE_OFFSET]);
                // The ulong right after the header is the request id in both a 1.2 Request or
                // Reply and a 1.2 Fragment, so each Fragment must repeat the first message's id.
                assertEquals(Message.getInt(messages.get(0), Message.HEADER_SIZE),
                             Message.getInt(m, Message.HEADER_SIZE));
            }
        }
    }

    /**
     * Relays the first connection accepted to the local port; what goes each
     * way is also written to a copy.
     */
    private static void relay(ServerSocket relay, int port, ByteArrayOutputStream toServer,
                              ByteArrayOutputStream toClient) throws IOException {
        // If no client connects within 10 seconds, accept throws, and the thread ends without
        // relaying.
        relay.setSoTimeout(10000);
        Thread accept = new Thread(() -> {
            try {
                Socket client = relay.accept();
                Socket server = new Socket("127.0.0.1", port);
                // One pump thread per direction, so request and reply bytes flow independently.
                pump(client, server, toServer);
                pump(server, client, toClient);
            } catch (IOException e) {
                // nobody connected
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private static void pump(Socket from, Socket to, ByteArrayOutputStream copy) {
        Thread pump = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                // An idle read of 20 seconds or a closed socket ends the pump.
                from.setSoTimeout(20000);
                for (int n; (n = from.getInputStream().read(buffer)) > 0; ) {
                    // Bytes are copied before they are forwarded, so the copy is complete by the
                    // time the receiver has them, and the test can read it as soon as _invoke
                    // returns.
                    copy.write(buffer, 0, n);
                    to.getOutputStream().write(buffer, 0, n);
                }
            } catch (IOException e) {
                // closed or idle
            }
            try {
                // Closing both sockets gives the pump in the other direction end of stream or an
                // error, so it also finishes.
                from.close();
                to.close();
            } catch (IOException e) {
                // closed already
            }
        });
        pump.setDaemon(true);
        pump.start();
    }

    @Test
    void locateRequestIsAnswered() throws IOException {
        Orbs.Echo echo = new Orbs.Echo();
        orb.connect(echo);
        // Takes the object key from the IOR the echo object's own delegate marshals, so the first
        // LocateRequest names an object this orb serves.
        ObjectKey key = ((com.ibm.rmi.IOR) ((ClientSubcontract) echo._get_delegate()).marshal())
            .getProfile().getObjectKeyObject();
        try {
            // Key {9} belongs to no connected object and should be answered as unknown.
            Wire wire = new Wire(locateRequest(1, key), locateRequest(2, new ObjectKey(new byte[] { 9 })));
            Connection conn = connect(wire, true);
            conn.readAndDispatch();
            conn.readAndDispatch();
            byte[] replies = wire.out.toByteArray();
            // A 1.2 LocateReply is 20 bytes: the 12-byte header, a 4-byte request id and a 4-byte
            // locate status, so the second reply starts at offset 20.
            ClientResponseReader here = new ClientResponseReader(orb, replies, 20, null);
            assertEquals(1, here.getRequestId());
            assertEquals(ClientResponseReader.OBJECT_HERE, here.getLocateStatus());
            byte[] second = Arrays.copyOfRange(replies, 20, replies.length);
            ClientResponseReader unknown = new ClientResponseReader(orb, second, second.length, null);
            assertEquals(2, unknown.getRequestId());
            assertEquals(ClientResponseReader.UNKNOWN_OBJECT, unknown.getLocateStatus());
        } finally {
            // Disconnects in finally so the echo object is not left connected to the shared orb
            // for later tests.
            orb.disconnect(echo);
        }
    }

    private static byte[] locateRequest(int requestId, ObjectKey key) {
        CDROutputHandler out = new CDROutputHandler(orb, new Sink());
        Message.writeHeader(out, (byte) 2, Message.LOCATE_REQUEST);
        Message.writeLocateRequest(out, (byte) 2, requestId, key);
        return Message.toMessageBytes(out);
    }

    /**
     * The serverSide flag selects the server role; in the tests the server role answers
     * LocateRequests and sends CloseConnection on close.
     */
    private static Connection connect(Wire wire, boolean serverSide) {
        Connection conn = new Connection(orb, new GIOPImpl(), serverSide);
        conn.setTransportConnection(wire);
        return conn;
    }

    /**
     * A NO_EXCEPTION reply whose body is the longs given.
     */
    private static byte[] reply(byte minor, int requestId, int... body) {
        CDROutputHandler out = new CDROutputHandler(orb, new Sink());
        out.setGIOPVersion((byte) 1, minor);
        Message.writeHeader(out, minor, Message.REPLY);
        // A Reply header with the NO_EXCEPTION status and no service contexts; the longs that
        // follow form the body.
        new ReplyMessage(requestId, ClientResponseReader.NO_EXCEPTION, new ArrayList<>()).write(out, minor);
        for (int value : body) {
            out.write_long(value);
        }
        return Message.toMessageBytes(out);
    }

    /**
     * A Fragment message (with the request id from GIOP 1.2) holding the longs given.
     */
    private static byte[] fragment(byte minor, int requestId, int... body) {
        CDROutputHandler out = new CDROutputHandler(orb, new Sink());
        out.setGIOPVersion((byte) 1, minor);
        Message.writeHeader(out, minor, Message.FRAGMENT);
        // Only GIOP 1.2 and later Fragment headers carry a request id, so for 1.1 the requestId
        // argument is ignored.
        if (minor >= 2) {
            out.write_ulong(requestId);
        }
        for (int value : body) {
            out.write_long(value);
        }
        return Message.toMessageBytes(out);
    }

    /**
     * A transport connection that reads the given messages and keeps what is written.
     */
    private static class Wire extends TransportConnection {
        final InputStream in;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * Set by close and reported by isClosed, so tests can see whether the Connection closed
         * its transport.
         */
        boolean closed;

        /**
         * The messages are joined into one stream, so the Connection reads them back to back as
         * from a socket, and reaches end of stream after the last one.
         */
        Wire(byte[]... messages) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] m : messages) {
                all.write(m, 0, m.length);
            }
            in = new ByteArrayInputStream(all.toByteArray());
        }

        @Override
        public InputStream getInputStream() {
            return in;
        }

        @Override
        public OutputStream getOutputStream() {
            return out;
        }

        @Override
        public void close() {
            // Only sets the flag; both streams remain usable, and the test reads out afterwards.
            closed = true;
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        @Override
        public String getRemoteHost() {
            return "127.0.0.1";
        }

        @Override
        public int getRemotePort() {
            return 0;
        }
    }
}

/*
 * Starts two loopback ORBs, one with the channel framework setting and one without. It serves an
 * echo object from the first and checks calls in both directions between them. It also checks how
 * that ORB frames GIOP messages by writing raw bytes to its port. The static fields set in start()
 * are shared by every test, and key and port, taken from the echo object's IOR profile, let
 * request() and open() address the object without an ORB client. Raw tests build a GIOP 1.2
 * request with request(), send it whole, split, batched or fragmented, then parse answers with
 * replies() or check for a close with assertClosed().
 */
package com.ibm.rmi.channel.giop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.CORBA.iiop.IIOPInputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Orbs;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.nio.Sink;
import com.ibm.jtc.orb.nio.CDROutputHandler;
import com.ibm.rmi.iiop.Message;
import com.ibm.rmi.iiop.ReplyMessage;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * The broker with com.ibm.CORBA.UseChannelFramework on: connections are
 * read by the GIOP channel's message reader; the framing rules it rests on,
 * fed over a plain socket.
 */
class ChannelFrameworkTest {

    static ORB channel;
    static ORB tcp;
    static Orbs.Echo echo;
    static ObjectKey key;
    static int port;

    @BeforeAll
    static void start() {
        // The ORB under test, with the channel framework switched on; tcp below is the same
        // loopback ORB without the setting.
        channel = Orbs.loopback("com.ibm.CORBA.UseChannelFramework", "true");
        tcp = Orbs.loopback();
        echo = new Orbs.Echo();
        channel.connect(echo);
        // The cast to the implementation ORB gives access to objectToIOR, whose profile supplies
        // the object key and listening port that the raw-socket tests write to.
        Profile profile = ((com.ibm.rmi.iiop.ORB) channel).objectToIOR(echo).getProfile();
        key = profile.getObjectKeyObject();
        port = profile.getPort();
    }

    @AfterAll
    static void stop() {
        channel.shutdown(true);
        tcp.shutdown(true);
    }

    @Test
    void peerAndTcpModeClientsCallAChannelServedObject() throws Exception {
        ORB peer = Orbs.peer();
        try {
            String ior = channel.object_to_string(echo);
            // The same IOR is called through two client ORBs: first the peer ORB, then the ORB
            // without the channel setting.
            assertEquals("hi", call(peer.string_to_object(ior), "hi"));
            assertEquals("ho", call(tcp.string_to_object(ior), "ho"));
        } finally {
            peer.destroy();
        }
    }

    @Test
    void repliesToTheChannelOrbsOwnRequestsReachTheCaller() {
        Orbs.Echo other = new Orbs.Echo();
        tcp.connect(other);
        try {
            // Here the channel ORB is the client and the tcp ORB serves, so the replies arriving
            // at the channel ORB must be matched back to its own outstanding calls; the second
            // call checks this holds after the first.
            org.omg.CORBA.Object ref = channel.string_to_object(tcp.object_to_string(other));
            assertEquals("a", call(ref, "a"));
            assertEquals("b", call(ref, "b"));
        } finally {
            // Disconnecting keeps the extra servant from staying registered on the shared tcp ORB
            // for later tests.
            tcp.disconnect(other);
        }
    }

    @Test
    void closeConnectionBeforeTheReplyFailsTheCallerWithTransient() throws Exception {
        // A fake server on an ephemeral loopback port that reads one request and answers with
        // CLOSE_CONNECTION instead of a reply.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            Thread closer = new Thread(() -> {
                try {
                    // Accepts in a loop so that any reconnect by the ORB also gets a close; the
                    // loop ends when the try-with-resources closes the server socket and accept
                    // throws.
                    while (true) {
                        try (Socket s = server.accept()) {
                            DataInputStream in = new DataInputStream(s.getInputStream());
                            byte[] header = new byte[Message.HEADER_SIZE];
                            in.readFully(header);
                            // Reading the whole request, msgSize bytes after the header, ensures
                            // the close is sent only after the request went out and before any
                            // reply.
                            in.readFully(new byte[Message.msgSize(header)]);
                            s.getOutputStream().write(Message.headerOnly((byte) 2, Message.CLOSE_CONNECTION));
                            // Blocks until the ORB drops its end, so the socket is not closed
                            // first from this side.
                            s.getInputStream().read();
                        }
                    }
                } catch (IOException e) {
                    // server socket closed
                }
            });
            // Daemon, so a thread stuck in accept cannot keep the JVM alive.
            closer.setDaemon(true);
            closer.start();
            // The IOR carries the echo object's real key but points at the fake server's port.
            String ior = new com.ibm.rmi.IOR((com.ibm.rmi.iiop.ORB) channel, "IDL:test/Echo:1.0", "127.0.0.1",
                                             server.getLocalPort(), key).stringify();
            assertThrows(TRANSIENT.class, () -> call(channel.string_to_object(ior), "x"));
        }
    }

    @Test
    void messageSplitAcrossReadsIsFramed() throws Exception {
        try (Socket s = open()) {
            byte[] request = request(1, "split");
            java.io.OutputStream out = s.getOutputStream();
            // Writes bytes 0 to 4, 5 to 11, 12 to 19 and 20 to the end, so the first piece ends
            // inside the 12-byte header and the third starts right after it.
            int[] cuts = {5, 12, 20, request.length};
            int from = 0;
            for (int cut : cuts) {
                out.write(request, from, cut - from);
                out.flush();
                from = cut;
                // The pause makes each piece likely to arrive in a read of its own.
                Thread.sleep(50);
            }
            assertEquals("split", replies(s, 1).get(1));
        }
    }

    @Test
    void severalMessagesInOneReadAreEachHandled() throws Exception {
        try (Socket s = open()) {
            byte[] first = request(1, "one");
            byte[] second = request(2, "two");
            // copyOf pads first with zeros to the combined length and arraycopy fills the tail
            // with second; one write then puts both messages in the stream back to back.
            byte[] both = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, both, first.length, second.length);
            s.getOutputStream().write(both);
            // Replies are keyed by request id, so their order on the wire does not matter.
            Map<Integer, String> got = replies(s, 2);
            assertEquals("one", got.get(1));
            assertEquals("two", got.get(2));
        }
    }

    @Test
    void fragmentsAreJoinedIntoOneRequest() throws Exception {
        try (Socket s = open()) {
            byte[] whole = request(7, "fragmented");
            // The last 6 body bytes are held back for the fragment.
            int cut = whole.length - 6;
            byte[] first = Arrays.copyOf(whole, cut);
            first[Message.FLAGS_OFFSET] |= Message.FLAG_MORE_FRAGMENTS;
            // The first part's size must count only the body bytes it still carries, cut minus the
            // header.
            putSize(first, cut - Message.HEADER_SIZE);
            // A GIOP 1.2 fragment is a header, the 4-byte request id, then the rest of the body:
            // here 4 + 6 = 10 bytes after the header.
            byte[] fragment = new byte[Message.HEADER_SIZE + 4 + whole.length - cut];
            System.arraycopy(Message.headerOnly((byte) 2, Message.FRAGMENT), 0, fragment, 0, Message.HEADER_SIZE);
            // Size field of the fragment: 10, its length minus the header.
            putSize(fragment, fragment.length - Message.HEADER_SIZE);
            System.arraycopy(whole, Message.HEADER_SIZE, fragment, Message.HEADER_SIZE, 4); // request id
            System.arraycopy(whole, cut, fragment, Message.HEADER_SIZE + 4, whole.length - cut);
            s.getOutputStream().write(first);
            s.getOutputStream().flush();
            Thread.sleep(50);
            s.getOutputStream().write(fragment);
            // The joined request must produce one reply under request id 7.
            assertEquals("fragmented", replies(s, 1).get(7));
        }
    }

    @Test
    void closeConnectionClosesTheConnection() throws Exception {
        try (Socket s = open()) {
            s.getOutputStream().write(Message.headerOnly((byte) 2, Message.CLOSE_CONNECTION));
            assertClosed(s);
        }
    }

    @Test
    void malformedHeaderIsAnsweredWithMessageErrorAndCloses() throws Exception {
        try (Socket s = open()) {
            // Twelve bytes shaped like a header but with a wrong magic.
            s.getOutputStream().write("GIOX\1\2\0\0\0\0\0\0".getBytes("ISO-8859-1"));
            byte[] header = new byte[Message.HEADER_SIZE];
            new DataInputStream(s.getInputStream()).readFully(header);
            // The answer itself must be a well-formed header of type MESSAGE_ERROR before the
            // server closes.
            assertTrue(Message.isValidHeader(header));
            assertEquals(Message.MESSAGE_ERROR, header[Message.TYPE_OFFSET]);
            assertClosed(s);
        }
    }

    @Test
    void requestOfOnlyAHeaderIsAnsweredWithMessageErrorAndCloses() throws Exception {
        try (Socket s = open()) {
            // A shorter timeout than open() sets, so a server waiting for a body that never comes
            // fails the test sooner.
            s.setSoTimeout(3000);
            // A REQUEST with a zero size has no request header to parse.
            s.getOutputStream().write(Message.headerOnly((byte) 2, Message.REQUEST));
            byte[] header = new byte[Message.HEADER_SIZE];
            new DataInputStream(s.getInputStream()).readFully(header);
            assertTrue(Message.isValidHeader(header));
            assertEquals(Message.MESSAGE_ERROR, header[Message.TYPE_OFFSET]);
            assertClosed(s);
        }
    }

    /**
     * Sends "echo" with a response expected and reads back the string; system exceptions such as
     * TRANSIENT propagate to the caller, while the two checked ones become assertion failures
     * since echo declares none and no resend is done here.
     */
    private static String call(org.omg.CORBA.Object ref, String arg) {
        ObjectImpl stub = (ObjectImpl) ref;
        OutputStream out = stub._request("echo", true);
        out.write_string(arg);
        try {
            InputStream in = stub._invoke(out);
            String result = in.read_string();
            stub._releaseReply(in);
            return result;
        } catch (org.omg.CORBA.portable.ApplicationException | org.omg.CORBA.portable.RemarshalException e) {
            throw new AssertionError(e);
        }
    }

    private static Socket open() throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        // The 10-second read timeout makes a missing reply fail the test instead of blocking
        // forever.
        s.setSoTimeout(10000);
        return s;
    }

    /** A GIOP 1.2 big-endian request of echo on the served object. */
    private static byte[] request(int requestId, String arg) {
        // Setting the version before the header is written gives GIOP 1.2 encoding, matching the
        // (byte) 2 passed to writeHeader and RequestMessage.
        CDROutputHandler out = new CDROutputHandler(channel, new Sink());
        out.setGIOPVersion((byte) 1, (byte) 2);
        Message.writeHeader(out, (byte) 2, Message.REQUEST);
        new RequestMessage(requestId, true, key, "echo").write(out, (byte) 2);
        out.write_string(arg);
        return Message.toMessageBytes(out);
    }

    /**
     * Writes size into the four size bytes, most significant first: size 10 gives 0, 0, 0, 10. The
     * assertion stops it from being used on a little-endian message, where this order would be
     * wrong.
     */
    private static void putSize(byte[] message, int size) {
        assertEquals(0, message[Message.FLAGS_OFFSET] & Message.FLAG_LITTLE_ENDIAN);
        for (int i = 0; i < 4; i++) {
            message[Message.SIZE_OFFSET + i] = (byte) (size >>> (24 - 8 * i));
        }
    }

    /** Reads count replies: request id to the string result. */
    private static Map<Integer, String> replies(Socket s, int count) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        Map<Integer, String> got = new HashMap<>();
        for (int i = 0; i < count; i++) {
            byte[] header = new byte[Message.HEADER_SIZE];
            in.readFully(header);
            assertEquals(Message.REPLY, header[Message.TYPE_OFFSET]);
            // copyOf keeps the header at the front so the decoding stream sees a complete message.
            byte[] message = Arrays.copyOf(header, Message.HEADER_SIZE + Message.msgSize(header));
            in.readFully(message, Message.HEADER_SIZE, message.length - Message.HEADER_SIZE);
            IIOPInputStream reply = new IIOPInputStream(channel, message, message.length, null);
            // Reading the reply header moves the stream to the body, so read_string returns the
            // echoed argument.
            ReplyMessage header12 = ReplyMessage.read(reply, reply.getGIOPMinor());
            got.put(header12.getRequestId(), reply.read_string());
        }
        return got;
    }

    /**
     * End of stream (-1) means an orderly close and a SocketException means a reset; both count as
     * closed, while a read timeout propagates and fails.
     */
    private static void assertClosed(Socket s) throws IOException {
        try {
            assertEquals(-1, s.getInputStream().read());
        } catch (SocketException e) {
            // reset by the closing side
        }
    }
}

package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IIOPInputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.nio.Sink;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.jtc.orb.nio.CDROutputHandler;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;

/**
 * One GIOP connection: what its streams share (the negotiated code sets, the
 * partner ORB's version and stream format, the partner's codebase reference
 * from the SendingContextRunTime service context, read when first needed),
 * the writing of whole messages, the callers waiting for replies, and the
 * reader side that reads each message, joins fragments and hands it on:
 * requests to the subcontract registry on a thread of their own, locate
 * requests answered here, replies to their waiting caller. A CancelRequest
 * is ignored: the request runs on and its reply is still sent.
 */
public class Connection extends ORBConnection implements PartnerVersion {
    private static final String CLASS = Connection.class.getName();

    /** COMM_FAILURE minor code: the connection was lost or a message could not be written. */
    public static final int CONNECTION_LOST = 0x4942F302;

    /** COMM_FAILURE minor code: the partner answered with a MessageError. */
    public static final int MESSAGE_ERROR_RECEIVED = 0x4942F303;

    /** TRANSIENT minor code: the partner closed the connection before replying. */
    public static final int CLOSED_BY_PARTNER = 0x4942F304;

    private final ORB orb;
    private final boolean serverSide;
    /**
     * Held while a message is written, so messages of different threads never interleave. It is
     * separate from this monitor, so a long write does not block reply lookups.
     */
    private final Object writeLock = new Object();
    private final Map<Integer, Pending> pending = new HashMap<>();
    /**
     * GIOP 1.2 fragments carry a request id, so several messages can be in fragments at once. A
     * 1.1 fragment carries none and continues the single message in fragments11.
     */
    private final Map<Integer, ByteArrayOutputStream> fragments12 = new HashMap<>();
    private ByteArrayOutputStream fragments11;
    private int lastRequestId;
    private TransportConnection transport;
    private DataInputStream in;
    private OutputStream out;
    private boolean closed;
    /**
     * Minor version used for MessageError and CloseConnection; it is 2 until a message arrives.
     */
    private byte giopMinor = 2;
    private boolean postInitialRequestContexts;
    private short addressingDisposition = Message.KEY_ADDR;
    private int charCodeSet;
    private int wcharCodeSet;
    private short partnerMajor;
    private short partnerMinor;
    private short partnerExtended;
    private byte streamFormatVersion;
    private byte[] codeBaseRefBytes;
    private IOR codeBaseRef;
    private FVDCodeBaseDelegate fvdCodeBase;

    /**
     * @param giop the protocol engine of the transport manager; this class
     *        does the reading and writing of messages itself
     */
    public Connection(ORB orb, GIOPImpl giop, boolean serverSide) {
        this.orb = orb;
        this.serverSide = serverSide;
    }

    public boolean isServerSide() {
        return serverSide;
    }

    @Override
    public synchronized void setTransportConnection(TransportConnection tc) {
        transport = tc;
        in = new DataInputStream(tc.getInputStream());
        out = tc.getOutputStream();
        // Wakes senders waiting for the connection to be made.
        notifyAll();
    }

    /**
     * Returns a request id not used before on this connection.
     */
    public synchronized int nextRequestId() {
        // Pre-increment, so the first id is 1.
        return ++lastRequestId;
    }

    /**
     * Writes a whole GIOP message.
     * @throws COMM_FAILURE if the connection is closed or the write fails:
     *         COMPLETED_NO if no byte of the message went out, else
     *         COMPLETED_MAYBE; a failed write closes the connection
     */
    public void sendMessage(byte[] message) {
        OutputStream os;
        synchronized (this) {
            // a connection still being made by another caller is waited for
            while (out == null && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Also reached on interrupt, with the interrupt flag kept.
            if (closed || out == null) {
                throw new COMM_FAILURE("Connection closed: " + this, CONNECTION_LOST,
                                       CompletionStatus.COMPLETED_NO);
            }
            // The stream is taken under the monitor but written under writeLock only, so a long
            // write does not hold this monitor.
            os = out;
        }
        boolean started = false;
        synchronized (writeLock) {
            try {
                // The header is written alone first. A failure before it went out gives
                // COMPLETED_NO; a failure after it gives COMPLETED_MAYBE.
                os.write(message, 0, Message.HEADER_SIZE);
                started = true;
                os.write(message, Message.HEADER_SIZE, message.length - Message.HEADER_SIZE);
                os.flush();
            } catch (IOException e) {
                if (Trc.isLoggable(1024L))
                    Trc.info(1024L, "write failed on " + this + ": " + e, CLASS, "sendMessage");
                COMM_FAILURE cf = new COMM_FAILURE("Write failed on " + this + ": " + e, CONNECTION_LOST,
                        started ? CompletionStatus.COMPLETED_MAYBE : CompletionStatus.COMPLETED_NO);
                cf.initCause(e);
                // Other waiting callers get COMPLETED_MAYBE; this caller gets cf with its own
                // status.
                fail(new COMM_FAILURE("Connection lost: " + this, CONNECTION_LOST,
                                      CompletionStatus.COMPLETED_MAYBE));
                throw cf;
            }
        }
    }

    /**
     * Makes ready to receive the reply to a request about to be sent.
     */
    public synchronized void registerPending(int requestId) {
        // Must come before the request is sent, or a fast reply finds no entry and is dropped.
        pending.put(requestId, new Pending());
    }

    /**
     * Waits for the reply to a request registered with {@link #registerPending}.
     * @throws COMM_FAILURE (COMPLETED_MAYBE) if the connection is lost first
     * @throws TRANSIENT (COMPLETED_NO) if the partner closes the connection first
     */
    public ClientResponseReader awaitReply(int requestId) {
        Pending p;
        synchronized (this) {
            // The request must have been registered, or p is null.
            p = pending.get(requestId);
        }
        try {
            synchronized (p) {
                while (p.reply == null && p.failure == null) {
                    p.wait();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new COMM_FAILURE("Interrupted waiting for reply " + requestId, CONNECTION_LOST,
                                   CompletionStatus.COMPLETED_MAYBE);
        } finally {
            // Always removed, whether a reply, a failure or an interrupt ended the wait.
            cancelPending(requestId);
        }
        // A failure set together with a reply still wins.
        if (p.failure != null) {
            throw p.failure;
        }
        return p.reply;
    }

    /**
     * Forgets a request whose reply is no longer awaited; a reply that still
     * arrives is dropped.
     */
    public synchronized void cancelPending(int requestId) {
        pending.remove(requestId);
    }

    /**
     * Reads one whole message (joined with its fragments) and handles it.
     */
    @Override
    public void readAndDispatch() throws IOException {
        byte[] header = new byte[Message.HEADER_SIZE];
        // The fixed-size header is read first because it holds the body size.
        in.readFully(header);
        if (!Message.isValidHeader(header)) {
            if (Trc.isLoggable(1024L))
                Trc.info(1024L, "malformed GIOP header on " + this, CLASS, "readAndDispatch");
            // After a bad header the start of the next message cannot be found, so the connection
            // is closed.
            sendError();
            fail(new COMM_FAILURE("Malformed GIOP header", MESSAGE_ERROR_RECEIVED,
                                  CompletionStatus.COMPLETED_MAYBE));
            return;
        }
        // Set only after the header checks out, so a malformed header leaves the previous minor.
        giopMinor = header[Message.MINOR_OFFSET];
        byte[] message = new byte[Message.HEADER_SIZE + Message.msgSize(header)];
        System.arraycopy(header, 0, message, 0, Message.HEADER_SIZE);
        in.readFully(message, Message.HEADER_SIZE, message.length - Message.HEADER_SIZE);
        // Null while fragments of the message are still to come, or after a stray fragment closed
        // the connection.
        message = joinFragments(message);
        if (message != null) {
            try {
                dispatch(message);
            } catch (SystemException e) {
                // a message whose headers cannot be read
                Trc.ffdc(e, CLASS, "readAndDispatch");
                sendError();
                fail(new COMM_FAILURE("Unreadable GIOP message", MESSAGE_ERROR_RECEIVED,
                                      CompletionStatus.COMPLETED_MAYBE));
            }
        }
    }

    /**
     * Keeps a message that more fragments continue and adds fragments to it
     * (GIOP 1.1: to the last such message; 1.2: to the one with the
     * fragment's request id). Returns the whole message once its last
     * fragment is in, null while fragments are still to come.
     */
    public byte[] joinFragments(byte[] message) throws IOException {
        boolean more = Message.hasMoreFragments(message);
        // Decided from this message's own header, not from the connection's giopMinor.
        boolean v12 = message[Message.MINOR_OFFSET] >= 2;
        if (message[Message.TYPE_OFFSET] != Message.FRAGMENT) {
            if (!more) {
                return message;
            }
            // Room for about one more fragment of the same size before the buffer grows.
            ByteArrayOutputStream joined = new ByteArrayOutputStream(message.length * 2);
            joined.write(message);
            if (v12) {
                // In GIOP 1.2 the request id is the first ulong after the header, both here and in
                // a Fragment.
                fragments12.put(Message.getInt(message, Message.HEADER_SIZE), joined);
            } else {
                fragments11 = joined;
            }
            return null;
        }
        ByteArrayOutputStream joined;
        int bodyStart = Message.HEADER_SIZE;
        if (v12) {
            // A 1.2 Fragment body follows its 4-octet request id, which is not copied.
            bodyStart += 4;
            int requestId = Message.getInt(message, Message.HEADER_SIZE);
            // The last fragment takes the entry out, so the map does not keep finished messages.
            joined = more ? fragments12.get(requestId) : fragments12.remove(requestId);
        } else {
            joined = fragments11;
            if (!more) {
                fragments11 = null;
            }
        }
        if (joined == null) {
            if (Trc.isLoggable(1024L))
                Trc.info(1024L, "fragment without a message on " + this, CLASS, "joinFragments");
            sendError();
            fail(new COMM_FAILURE("Fragment without a message", MESSAGE_ERROR_RECEIVED,
                                  CompletionStatus.COMPLETED_MAYBE));
            return null;
        }
        joined.write(message, bodyStart, message.length - bodyStart);
        if (more) {
            return null;
        }
        byte[] whole = joined.toByteArray();
        // Flag cleared and size rewritten so the joined message reads as one unfragmented message.
        // Example: a 112-octet first message and a 66-octet 1.2 fragment give 162 octets, size
        // 150.
        whole[Message.FLAGS_OFFSET] &= ~Message.FLAG_MORE_FRAGMENTS;
        Message.setMsgSize(whole, whole.length - Message.HEADER_SIZE);
        return whole;
    }

    /**
     * Handles one whole message read from the connection.
     */
    public void dispatch(final byte[] message) {
        switch (message[Message.TYPE_OFFSET]) {
        case Message.REQUEST:
            // Each request runs on its own daemon thread, so this reader goes on reading replies
            // and other requests, and no worker keeps the JVM alive.
            Thread worker = new Thread(new Runnable() {
                public void run() {
                    try {
                        ((com.ibm.CORBA.iiop.ORB) orb).getSubcontractRegistry().dispatch(Connection.this,
                                new IIOPInputStream(orb, message, message.length, Connection.this));
                    } catch (RuntimeException | Error e) {
                        // Logged and ended here, so a failing request never reaches the reader
                        // loop.
                        Trc.ffdc(e, CLASS, "dispatch");
                    }
                }
            }, "GIOP request " + this);
            worker.setDaemon(true);
            worker.start();
            break;
        case Message.LOCATE_REQUEST:
            // A SystemException from the reply's write reaches readAndDispatch, which closes the
            // connection.
            answerLocate(new IIOPInputStream(orb, message, message.length, this));
            break;
        case Message.REPLY:
        case Message.LOCATE_REPLY:
            // Built here, so an unreadable reply header becomes a SystemException for
            // readAndDispatch.
            ClientResponseReader reply = new ClientResponseReader(orb, message, message.length, this);
            Pending p;
            synchronized (this) {
                p = pending.get(reply.getRequestId());
            }
            // A reply whose caller stopped waiting was removed by cancelPending and is dropped.
            if (p != null) {
                synchronized (p) {
                    p.reply = reply;
                    p.notifyAll();
                }
            } else if (Trc.isLoggable(1024L)) {
                Trc.info(1024L, "reply " + reply.getRequestId() + " not awaited", CLASS, "dispatch");
            }
            break;
        case Message.CLOSE_CONNECTION:
            closedByPartner();
            break;
        case Message.MESSAGE_ERROR:
            fail(new COMM_FAILURE("MessageError from partner", MESSAGE_ERROR_RECEIVED,
                                  CompletionStatus.COMPLETED_MAYBE));
            break;
        default:
            // CancelRequest: the request runs on and is answered
            break;
        }
    }

    /**
     * Answers a LocateRequest: OBJECT_HERE if a servant is registered under
     * the key, else UNKNOWN_OBJECT.
     */
    private void answerLocate(IIOPInputStream request) {
        byte minor = request.getGIOPMinor();
        int requestId = request.read_ulong();
        ObjectKey key = RequestMessage.readTarget(request, minor);
        boolean here = ((com.ibm.CORBA.iiop.ORB) orb).getSubcontractRegistry().locate(key);
        CDROutputHandler reply = new CDROutputHandler(orb, new Sink());
        // The reply uses the request's GIOP minor, not the connection's.
        reply.setGIOPVersion((byte) 1, minor);
        Message.writeHeader(reply, minor, Message.LOCATE_REPLY);
        Message.writeLocateReply(reply, minor, requestId, here ? ClientResponseReader.OBJECT_HERE
                                 : ClientResponseReader.UNKNOWN_OBJECT);
        byte[] bytes = Message.toMessageBytes(reply);
        reply.releaseBuffer();
        sendMessage(bytes);
    }

    /**
     * Sends a MessageError, ignoring a failure to do so.
     */
    public void sendError() {
        try {
            // Header only. For a malformed header this carries the minor of the previous message.
            sendMessage(Message.headerOnly(giopMinor, Message.MESSAGE_ERROR));
        } catch (SystemException e) {
            Trc.ffdc(e, CLASS, "sendError");
        }
    }

    /**
     * Closes the connection; a server side connection first tells the client
     * with a CloseConnection message. Waiting callers get COMM_FAILURE.
     */
    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
        }
        // CloseConnection first lets the client fail its calls with TRANSIENT, COMPLETED_NO,
        // rather than with a lost connection.
        if (serverSide && transport != null) {
            try {
                sendMessage(Message.headerOnly(giopMinor, Message.CLOSE_CONNECTION));
            } catch (SystemException e) {
                // the partner has gone already
            }
        }
        fail(new COMM_FAILURE("Connection lost: " + this, CONNECTION_LOST,
                              CompletionStatus.COMPLETED_MAYBE));
    }

    /**
     * The partner sent CloseConnection: the connection is closed and callers
     * still waiting get TRANSIENT.
     */
    public void closedByPartner() {
        fail(new TRANSIENT("Connection closed by partner", CLOSED_BY_PARTNER,
                           CompletionStatus.COMPLETED_NO));
    }

    /**
     * Reading from the connection failed: it is closed and waiting callers
     * get COMM_FAILURE.
     */
    public void readFailed() {
        fail(new COMM_FAILURE("Connection lost: " + this, CONNECTION_LOST,
                              CompletionStatus.COMPLETED_MAYBE));
    }

    /**
     * Fails the caller waiting for that request's reply.
     */
    public void failPending(int requestId, SystemException failure) {
        Pending p;
        synchronized (this) {
            p = pending.get(requestId);
        }
        if (p != null) {
            synchronized (p) {
                p.failure = failure;
                p.notifyAll();
            }
        }
    }

    /**
     * Closes the transport connection and fails every waiting caller with the
     * exception.
     */
    private void fail(SystemException failure) {
        Pending[] waiting;
        TransportConnection tc;
        synchronized (this) {
            // Only the first failure is delivered; later calls, close and readFailed included,
            // return here.
            if (closed) {
                return;
            }
            closed = true;
            // Wakes senders still waiting for a connection; they then throw COMPLETED_NO.
            notifyAll();
            tc = transport;
            // Snapshot under the monitor; entries stay until each awaitReply removes its own. A
            // request registered after this is not failed here, but its send throws because the
            // connection is closed.
            waiting = pending.values().toArray(new Pending[0]);
        }
        if (tc != null) {
            // Closed outside the monitor, which is never held during transport calls.
            tc.close();
        }
        for (Pending p : waiting) {
            synchronized (p) {
                p.failure = failure;
                p.notifyAll();
            }
        }
    }

    /**
     * Whether the contexts sent only with the first requests of a connection
     * are no longer needed.
     */
    public synchronized boolean isPostInitialRequestContexts() {
        return postInitialRequestContexts;
    }

    public synchronized void setPostInitialRequestContexts() {
        postInitialRequestContexts = true;
    }

    /**
     * The GIOP 1.2 addressing disposition the partner asked for (KeyAddr until it asks).
     */
    public synchronized short getAddressingDisposition() {
        return addressingDisposition;
    }

    public synchronized void setAddressingDisposition(short disposition) {
        addressingDisposition = disposition;
    }

    /**
     * Keeps the codebase reference of a SendingContextRunTime service context
     * if none is known yet.
     */
    public void setCodeBaseRefByteArray(byte[] bytes) {
        // With replace false, a later context does not overwrite the first reference.
        setCodeBaseRefBytes(new WsByteBuffer[] { WsByteBuffer.wrap(bytes, 0, bytes.length) }, false);
    }

    /**
     * Sets the transmission code sets for char and wchar data.
     */
    public void setCodeSets(int charCodeSet, int wcharCodeSet) {
        // Negotiating callers hold this connection's monitor, so only the first request sets them;
        // 0 means none.
        this.charCodeSet = charCodeSet;
        this.wcharCodeSet = wcharCodeSet;
    }

    /**
     * Returns the char transmission code set, 0 if none was negotiated.
     */
    public int getCharCodeSet() {
        return charCodeSet;
    }

    /**
     * Returns the wchar transmission code set, 0 if none was negotiated.
     */
    public int getWCharCodeSet() {
        return wcharCodeSet;
    }

    public void setPartnerVersion(short major, short minor, short extended) {
        partnerMajor = major;
        partnerMinor = minor;
        partnerExtended = extended;
    }

    @Override
    public short getPartnerMajor() {
        return partnerMajor;
    }

    @Override
    public short getPartnerMinor() {
        return partnerMinor;
    }

    public short getPartnerExtended() {
        return partnerExtended;
    }

    public void setStreamFormatVersion(byte version) {
        streamFormatVersion = version;
    }

    /**
     * Returns the RMI-IIOP stream format version agreed with the partner, 0 if unknown.
     */
    public byte getStreamFormatVersion() {
        return streamFormatVersion;
    }

    /**
     * Keeps the encapsulated codebase reference sent by the partner.
     * @param bytes the context data: an encapsulated IOR
     * @param replace whether to drop a reference already known for this connection
     */
    public synchronized void setCodeBaseRefBytes(WsByteBuffer[] bytes, boolean replace) {
        if (replace || (codeBaseRefBytes == null && codeBaseRef == null)) {
            codeBaseRefBytes = WsByteBufferUtils.asByteArray(bytes);
            // The parsed reference and its code base are dropped too, so both are rebuilt from the
            // new bytes.
            codeBaseRef = null;
            fvdCodeBase = null;
        }
    }

    /**
     * Returns the encapsulated codebase reference the partner sent, null if none.
     */
    public synchronized byte[] getCodeBaseRefBytes() {
        return codeBaseRefBytes;
    }

    /**
     * Returns the partner's codebase reference, or null if none was sent.
     */
    public synchronized IOR getCodeBaseRef() {
        if (codeBaseRef == null && codeBaseRefBytes != null) {
            CDRInputStream in = new CDRInputStream(orb, codeBaseRefBytes, codeBaseRefBytes.length);
            // The first octet of the encapsulation is its byte order.
            in.consumeEndian();
            com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb);
            ior.read(in);
            codeBaseRef = ior;
        }
        return codeBaseRef;
    }

    /**
     * Returns the code base object for the partner's codebase reference,
     * made once per connection.
     */
    public synchronized FVDCodeBaseDelegate getFVDCodeBase() {
        if (fvdCodeBase == null) {
            fvdCodeBase = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, getCodeBaseRef());
        }
        return fvdCodeBase;
    }

    @Override
    public String toString() {
        // Read once, so the null check and the use see the same transport.
        TransportConnection tc = transport;
        return "Connection[" + (serverSide ? "server" : "client")
            + (tc == null ? "" : " " + tc.getRemoteHost() + ":" + tc.getRemotePort()) + "]";
    }

    /**
     * Where a GIOP 1.2 request or reply stream sends its completed fragments,
     * on the connection it is bound to: the first as the message with the
     * more fragments flag, the later ones as Fragment messages with the
     * message's request id.
     */
    public static class FragmentSink extends Sink {
        private Connection connection;
        // the first fragment's header and request id, once it has gone out
        private byte[] start;

        public FragmentSink(Connection connection) {
            this.connection = connection;
        }

        public void bind(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void send(WsByteBuffer[] fragment) {
            byte[] bytes = WsByteBufferUtils.asByteArray(fragment);
            if (start == null) {
                // The header and the request id after it, copied before the flag is set: the
                // template of every later Fragment, with the original flags.
                start = Arrays.copyOf(bytes, Message.HEADER_SIZE + 4);
                bytes[Message.FLAGS_OFFSET] |= Message.FLAG_MORE_FRAGMENTS;
                // The size covers only this fragment's body.
                Message.setMsgSize(bytes, bytes.length - Message.HEADER_SIZE);
                connection.sendMessage(bytes);
            } else {
                connection.sendMessage(fragment(bytes, true));
            }
        }

        /**
         * Whether a fragment has gone out, so that the message cannot be sent again.
         */
        public boolean isFirstSent() {
            return start != null;
        }

        /**
         * The whole message written to out, or once fragments have gone out,
         * the last Fragment message with the rest.
         */
        public byte[] toMessageBytes(CDROutputHandler out) {
            return start == null ? Message.toMessageBytes(out)
                : fragment(WsByteBufferUtils.asByteArray(out.toByteBuffer()), false);
        }

        private byte[] fragment(byte[] data, boolean more) {
            byte[] message = Arrays.copyOf(start, start.length + data.length);
            // Only the little-endian bit of the original flags is kept, plus the more-fragments
            // bit when more follow.
            message[Message.FLAGS_OFFSET] = (byte) ((start[Message.FLAGS_OFFSET] & Message.FLAG_LITTLE_ENDIAN)
                                                    | (more ? Message.FLAG_MORE_FRAGMENTS : 0));
            // The template's request id stays as the Fragment header. Example: 16 template octets
            // and 1000 data octets give 1016, size 1004.
            message[Message.TYPE_OFFSET] = Message.FRAGMENT;
            Message.setMsgSize(message, message.length - Message.HEADER_SIZE);
            System.arraycopy(data, 0, message, start.length, data.length);
            return message;
        }
    }

    /**
     * A caller waiting for a reply: the reply, or why none will come.
     */
    private static final class Pending {
        /**
         * Written under the Pending's own monitor and read there by the waiter.
         */
        ClientResponseReader reply;
        SystemException failure;
    }
}

package com.ibm.CORBA.iiop;

import com.ibm.CORBA.nio.Sink;
import com.ibm.jtc.orb.nio.CDROutputHandler;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.ClientResponseReader;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.Message;
import com.ibm.rmi.iiop.ReplyMessage;
import com.ibm.rmi.pi.IORInfoImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;
import org.omg.IOP.TAG_CODE_SETS;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.UnknownExceptionInfo;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * The subcontracts of an ORB: the client delegates of its references and
 * the servants it serves. A servant given to ORB.connect is served under a
 * new object key at the ORB's listen address until ORB.disconnect; the
 * requests for it are dispatched here, through the server request
 * interceptors, to the servant's _invoke.
 */
public class SubcontractRegistry extends com.ibm.rmi.SubcontractRegistry {
    /** The code set ids of the code sets component. */
    private static final int ISO_8859_1 = 0x00010001;
    private static final int UTF_8 = 0x05010001;
    private static final int UTF_16 = 0x00010109;

    /**
     * Read on every dispatch and lookup without a lock, and written only while the byServant lock
     * is held.
     */
    private final Map<ObjectKey, ServerDelegate> servers = new ConcurrentHashMap<>();
    /**
     * Keyed by identity, so a servant is found even when its equals goes through its delegate.
     * Guarded by its own monitor.
     */
    private final Map<org.omg.CORBA.Object, ServerDelegate> byServant = new IdentityHashMap<>();
    /** Starts each key, so that keys of an earlier run at the same address name nothing here. */
    private final long keyPrefix = System.nanoTime();
    /**
     * Starts at 0, so the first key ends in counter 1.
     */
    private final AtomicInteger keyCount = new AtomicInteger();

    public SubcontractRegistry(com.ibm.rmi.ORB orb) {
        super(orb);
    }

    /**
     * Returns a new client delegate for the reference; for an object this
     * registry serves, one holding its servant, so that calls run in-process.
     */
    @Override
    public ClientDelegate getClientSubcontract(com.ibm.rmi.IOR ior) {
        ClientDelegate delegate = new ClientDelegate();
        Profile profile = ior.getProfile();
        // A reference whose profile carries a key served here gets the in-process servant,
        // whatever host and port the profile names.
        ServerDelegate server = profile == null ? null : servers.get(profile.getObjectKeyObject());
        // This is null after disconnect, so the new delegate then makes remote calls.
        Object servant = server == null ? null : server.getServant(server.key);
        if (servant != null) {
            delegate.setOrb((com.ibm.rmi.corba.ORB) orb, ior, servant, server);
        } else {
            delegate.setOrb((com.ibm.rmi.corba.ORB) orb, ior);
        }
        return delegate;
    }

    /**
     * Returns the server subcontract serving the key, or null.
     */
    public ServerSubcontract getServerSubcontract(ObjectKey key) {
        return servers.get(key);
    }

    /**
     * Serves the servant under a new object key: gives it a reference to the
     * ORB's listen address, with the components the IOR interceptors add, and
     * a delegate holding that reference. A servant already served stays as it is.
     */
    public void connect(org.omg.CORBA.Object servant) {
        // The whole connect runs under the lock, so two threads connecting one servant cannot both
        // make a key.
        synchronized (byServant) {
            if (byServant.containsKey(servant)) {
                return;
            }
            ObjectKey key = newKey();
            ServerDelegate server = new ServerDelegate(key, servant);
            Profile listen = ((com.ibm.rmi.iiop.ORB) orb).getTransportManager().getServerIIOPProfile();
            Profile profile = new Profile(orb, listen.getHost(), listen.getPort(), key);
            // Added before the IOR interceptors run, so they see it among the components.
            profile.addComponent(codeSetsComponent());
            InterceptorManager im = ((com.ibm.rmi.corba.ORB) orb).getInterceptorManager();
            if (im.haveIORInterceptors()) {
                IORInfoImpl info = im.createIORInfo(profile, null, null);
                im.iterateEstablishComponents(info);
                im.iterateComponentsEstablished(info);
            }
            ObjectImpl object = (ObjectImpl) servant;
            // The servant's first repository id becomes the type id of the reference.
            com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb, object._ids()[0], profile);
            ClientDelegate delegate = new ClientDelegate();
            delegate.setOrb((com.ibm.rmi.corba.ORB) orb, ior, servant, server);
            // Both maps are filled before the servant gets its delegate, so a reference taken from
            // it resolves here at once.
            servers.put(key, server);
            byServant.put(servant, server);
            object._set_delegate(delegate);
        }
    }

    /**
     * Stops serving the servant: requests for its key then get
     * OBJECT_NOT_EXIST. A servant not served is left as it is.
     */
    public void disconnect(org.omg.CORBA.Object servant) {
        ServerDelegate server;
        synchronized (byServant) {
            // Only the thread that removes the entry goes on, so a second disconnect of the same
            // servant does nothing.
            server = byServant.remove(servant);
        }
        if (server != null) {
            // Removed from servers before the delegate is marked disconnected. Requests for the
            // key then find no server and get OBJECT_NOT_EXIST.
            servers.remove(server.key);
            server.disconnect();
            ((ClientDelegate) ((ObjectImpl) servant)._get_delegate()).unexport();
        }
    }

    /**
     * Tells whether an object is served under the key.
     */
    public boolean locate(ObjectKey key) {
        return servers.containsKey(key);
    }

    /**
     * The code sets component of the references made here: native ISO 8859-1
     * with conversion UTF-8 for char data, native UTF-16 for wchar data.
     */
    private TaggedComponent codeSetsComponent() {
        CDROutputHandler out = new CDROutputHandler(orb, new Sink());
        // An encapsulation begins with its byte-order octet.
        out.putEndian();
        out.write_ulong(ISO_8859_1);
        // The char conversion list has one entry, UTF-8. The wchar list below is empty with count
        // 0, giving six ulongs after the byte-order octet.
        out.write_ulong(1);
        out.write_ulong(UTF_8);
        out.write_ulong(UTF_16);
        out.write_ulong(0);
        byte[] data = WsByteBufferUtils.asByteArray(out.toByteBuffer());
        out.releaseBuffer();
        return new TaggedComponent(TAG_CODE_SETS.value, data);
    }

    private ObjectKey newKey() {
        // The key is 12 octets: the 8-octet prefix, then the 4-octet counter, so the third key
        // ends 00 00 00 03. The counter wraps after 2^32 keys.
        return new ObjectKey(ByteBuffer.allocate(12).putLong(keyPrefix).putInt(keyCount.incrementAndGet()).array());
    }

    /**
     * Answers a request that came on the connection: finds the servant of
     * its object key, runs the server request interceptors and the
     * operation, and sends the reply unless the request is oneway.
     */
    public void dispatch(Connection conn, IIOPInputStream in) {
        byte minor = in.getGIOPMinor();
        RequestMessage message = RequestMessage.read(in, minor);
        ServerRequest request = new ServerRequest(message);
        ServerDelegate server = servers.get(message.getObjectKey());
        Object servant = server == null ? null : server.getServant(message.getObjectKey());
        InterceptorManager im = ((com.ibm.rmi.corba.ORB) orb).getInterceptorManager();
        ExtendedServerRequestInfo info = im.haveServerInterceptors()
            ? im.createServerInfo(request, message, servant, true) : null;
        // server interceptors may still change a reply after the servant wrote it, so it then goes whole
        Reply reply = new Reply(conn, minor, request, message.isResponseExpected() && info == null);
        Throwable outcome = null;
        // UNKNOWN for the UnknownException of a tie: its throwable goes to the caller too
        UNKNOWN fromTie = null;
        try {
            if (info != null) {
                // The receive-context point runs before the servant check, so interceptors also
                // see requests for keys not served.
                im.iterateReceiveContext(info);
            }
            if (servant == null) {
                throw new OBJECT_NOT_EXIST("No object for the key of " + message.getOperation(),
                                           0, CompletionStatus.COMPLETED_NO);
            }
            if (info != null) {
                im.iterateReceiveRequest(info);
            }
            SpecialMethod special = SpecialMethod.get(message.getOperation());
            if (special != null) {
                special.invoke(servant, in, reply);
            } else {
                ((InvokeHandler) servant)._invoke(message.getOperation(), in, reply);
            }
            // A servant that wrote no reply still gets an empty NO_EXCEPTION reply, so the send
            // points and the send below always have a stream.
            if (reply.out == null) {
                reply.createReply();
            }
        } catch (UnknownException e) {
            // fromTie marks this UNKNOWN, so the tie's original throwable can go along as
            // UnknownExceptionInfo.
            outcome = fromTie = unknown(e.originalEx);
        } catch (ForwardRequest | SystemException e) {
            outcome = e;
        } catch (RuntimeException | Error e) {
            // Any other runtime exception or Error becomes UNKNOWN with COMPLETED_MAYBE.
            outcome = unknown(e);
        }
        if (info != null) {
            // An interceptor may replace the outcome with a forward or a different system
            // exception.
            outcome = runSendPoints(im, info, reply, outcome);
        }
        // A oneway request ran its interceptors, but nothing is sent; only the pooled buffer is
        // released.
        if (!message.isResponseExpected()) {
            if (reply.out != null) {
                reply.out.releaseBuffer();
            }
            return;
        }
        if (outcome instanceof ForwardRequest) {
            // start drops whatever the servant wrote and begins a fresh reply.
            reply.start(ClientResponseReader.LOCATION_FORWARD).write_Object(((ForwardRequest) outcome).forward);
        } else if (outcome != null) {
            // Identity comparison: the throwable goes along only if the interceptors left the
            // tie's UNKNOWN in place. It is added before start, so the new header carries it.
            if (outcome == fromTie) {
                reply.addUnknownExceptionInfo(fromTie.getCause());
            }
            reply.start(ClientResponseReader.SYSTEM_EXCEPTION).writeSystemException((SystemException) outcome);
        }
        conn.sendMessage(reply.toMessageBytes());
    }

    /**
     * UNKNOWN for a servant's throwable that is no system exception; the
     * throwable is its cause.
     */
    private static UNKNOWN unknown(Throwable servantException) {
        // COMPLETED_MAYBE because the servant may have run partly before it threw.
        UNKNOWN unknown = new UNKNOWN(servantException.toString(), 0, CompletionStatus.COMPLETED_MAYBE);
        unknown.initCause(servantException);
        return unknown;
    }

    /**
     * Runs send_reply, send_exception or send_other for the outcome of the
     * call. An interceptor may change the outcome to a forward or another
     * system exception.
     */
    private static Throwable runSendPoints(InterceptorManager im, ExtendedServerRequestInfo info,
                                           Reply reply, Throwable outcome) {
        try {
            if (outcome instanceof ForwardRequest) {
                info.setLocationForward(((ForwardRequest) outcome).forward);
                im.iterateSendOther(info);
            } else if (outcome != null) {
                info.setException(outcome);
                im.iterateSendException(info);
            } else if (reply.status == ClientResponseReader.USER_EXCEPTION) {
                info.setException(reply.userException());
                im.iterateSendException(info);
            } else {
                im.iterateSendReply(info);
            }
            return outcome;
        } catch (ForwardRequest | SystemException e) {
            // A forward or system exception from an interceptor replaces the outcome of the call.
            return e;
        }
    }

    /**
     * A request being dispatched, as the server request interceptors see it.
     */
    private static final class ServerRequest implements Request {
        private final RequestMessage message;
        private final List<ServiceContext> replyContexts = new ArrayList<>();

        ServerRequest(RequestMessage message) {
            this.message = message;
        }

        @Override
        public RequestMessage getRequestMessage() {
            return message;
        }

        @Override
        public List<ServiceContext> getReplyServiceContexts() {
            return replyContexts;
        }
    }

    /**
     * The reply to a request: the stream the servant writes its result or
     * user exception to, after the reply header.
     */
    private final class Reply implements ResponseHandler {
        private final Connection conn;
        private final byte minor;
        private final ServerRequest request;
        private final boolean fragmentable;
        private CDROutputHandler out;
        private int status;
        private int bodyStart;
        private int contextsWritten;

        Reply(Connection conn, byte minor, ServerRequest request, boolean fragmentable) {
            this.conn = conn;
            this.minor = minor;
            this.request = request;
            this.fragmentable = fragmentable;
        }

        @Override
        public OutputStream createReply() {
            return start(ClientResponseReader.NO_EXCEPTION);
        }

        @Override
        public OutputStream createExceptionReply() {
            return start(ClientResponseReader.USER_EXCEPTION);
        }

        /**
         * Starts a new reply with the status; a reply begun before is dropped.
         */
        CDROutputHandler start(int replyStatus) {
            // Releases the pooled buffer of the earlier reply before it is replaced.
            if (out != null) {
                out.releaseBuffer();
            }
            status = replyStatus;
            out = newStream(true);
            writeHeader(out);
            // Records where the body starts, which userException and toMessageBytes rely on.
            bodyStart = out.getSize();
            return out;
        }

        /**
         * Adds the UnknownExceptionInfo context, the throwable as a value in
         * an encapsulation, to the reply contexts. A throwable that cannot be
         * written is left out.
         */
        void addUnknownExceptionInfo(Throwable servantException) {
            // An encapsulation is built apart from the message and is never fragmented.
            CDROutputHandler info = newStream(false);
            try {
                info.putEndian();
                info.write_value(servantException);
                request.getReplyServiceContexts().add(new ServiceContext(UnknownExceptionInfo.value,
                        WsByteBufferUtils.asByteArray(info.toByteBuffer())));
            } catch (SystemException notWritten) {
                // the caller gets UNKNOWN alone
            } finally {
                info.releaseBuffer();
            }
        }

        /**
         * A stream in the reply's GIOP version and code sets: of the message,
         * sent in fragments on the connection if the reply may be, or of an
         * encapsulation within it.
         */
        private CDROutputHandler newStream(boolean message) {
            CDROutputHandler stream = new CDROutputHandler(orb,
                    message ? new Connection.FragmentSink(conn) : new Sink());
            // Only a message stream of a reply that may be fragmented is sent in fragments.
            stream.setGIOPVersion((byte) 1, minor, message && fragmentable);
            // A char code set of 0 means none was negotiated on the connection, so the stream's
            // defaults stay.
            if (conn.getCharCodeSet() != 0) {
                stream.setCodeSets(conn.getCharCodeSet(), conn.getWCharCodeSet());
            }
            return stream;
        }

        private void writeHeader(CDROutputHandler stream) {
            List<ServiceContext> contexts = request.getReplyServiceContexts();
            // Records how many contexts the header holds, so toMessageBytes can tell when more
            // were added later.
            contextsWritten = contexts.size();
            Message.writeHeader(stream, minor, Message.REPLY);
            new ReplyMessage(request.getRequestMessage().getRequestId(), status, contexts).write(stream, minor);
        }

        /**
         * The user exception of the reply, for the send_exception point.
         */
        ApplicationException userException() {
            // The finished reply is parsed again as a copy, and the stream stays writable.
            byte[] whole = Message.toMessageBytes(out);
            CDRInputStream body = new CDRInputStream(orb, whole, whole.length);
            if (out.littleEndian()) {
                body.setEndian(true);
            }
            // Skips the header so that reading starts at the exception's repository id.
            body.skip(bodyStart);
            int start = body.mark();
            String id = body.read_string();
            // Rewinds so that the ApplicationException stream starts at the id, as its readers
            // expect.
            body.reset(start);
            return new ApplicationException(id, body);
        }

        /**
         * The whole reply message, or its last fragment once fragments of it
         * have gone out. From GIOP 1.2 the body starts on an 8-octet
         * boundary, so reply contexts the interceptors added after the header
         * was written go into a new header before the same body.
         */
        byte[] toMessageBytes() {
            // If fragments went out, this holds only the last fragment.
            byte[] whole = ((Connection.FragmentSink) out.getSink()).toMessageBytes(out);
            out.releaseBuffer();
            // Below GIOP 1.2, contexts added after the header are not sent.
            if (minor < 2 || request.getReplyServiceContexts().size() == contextsWritten) {
                return whole;
            }
            CDROutputHandler rewritten = newStream(true);
            writeHeader(rewritten);
            // From GIOP 1.2 the body is 8-octet aligned in both headers, so it is copied as is.
            // For example, a header ending at octet 61 is padded to 64 in each.
            rewritten.write_octet_array(whole, bodyStart, whole.length - bodyStart);
            byte[] bytes = Message.toMessageBytes(rewritten);
            rewritten.releaseBuffer();
            return bytes;
        }
    }
}

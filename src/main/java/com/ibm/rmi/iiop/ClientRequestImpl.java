package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.nio.Sink;
import com.ibm.jtc.orb.nio.CDROutputHandler;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.omg.CORBA.SystemException;
import org.omg.IOP.CodeSets;
import org.omg.IOP.TAG_CODE_SETS;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * A GIOP 1.2 request of a client. The header is written when the request is
 * made, after the client interceptors' send_request has added its service
 * contexts; the arguments follow in this stream. Past the ORB's FragmentSize
 * each fragment goes out over the target's connection as it fills; invoke
 * sends the whole message, or the last fragment, and waits for the reply;
 * reInvoke puts the same body under a new header for another target.
 */
public class ClientRequestImpl extends CDROutputHandler implements ClientRequest, Request {
    private static final byte GIOP_MINOR = 2;
    /**
     * Code set ids chosen when a profile offers nothing this client converts to; ISO 8859-1 is
     * also used when there is no code sets component.
     */
    private static final int ISO_8859_1 = 0x00010001;
    private static final int UTF_8 = 0x05010001;
    private static final int UTF_16 = 0x00010109;

    private final ORB orb;
    private final String operation;
    private final boolean oneWay;
    private final org.omg.CORBA.Object target;
    private final ClientDelegate delegate;
    private final org.omg.CORBA.Request dii;
    private Connection connection;
    private RequestMessage message;
    private ClientRequestInfoImpl info;
    private Throwable cachedException;
    private int bodyStart;
    // the whole message (or its last fragment) once the body is complete
    private byte[] messageBytes;
    private boolean marshalComplete;
    private ClientResponse response;
    private int retryCount;
    private IOR retryIOR;
    private long marshalStartTime;

    public ClientRequestImpl(ORB orb, IOR ior, String operation, boolean oneWay,
            org.omg.CORBA.Object target, ClientDelegate delegate, org.omg.CORBA.Request dii) {
        // The sink gets its connection in prepare, once the target's connection is known.
        super(orb, new Connection.FragmentSink(null));
        this.orb = orb;
        this.operation = operation;
        this.oneWay = oneWay;
        this.target = target;
        this.delegate = delegate;
        this.dii = dii;
        setGIOPVersion((byte) 1, GIOP_MINOR, true);
        prepare(ior, this);
        // Offset where the arguments begin, just after the header; reInvoke copies the body from
        // here.
        bodyStart = getSize();
    }

    /**
     * Picks the connection, makes the header, runs send_request and writes
     * the header to out.
     */
    private void prepare(IOR ior, CDROutputHandler out) {
        connection = orb.getTransportManager().get((Profile) ior.getProfile(), delegate, null);
        ((Connection.FragmentSink) getSink()).bind(connection);
        // Negotiated before the code sets are read back, so the first request on a connection
        // already marshals with them.
        ServiceContext codeSets = negotiateCodeSets((Profile) ior.getProfile());
        if (connection.getCharCodeSet() != 0) {
            out.setCodeSets(connection.getCharCodeSet(), connection.getWCharCodeSet());
        }
        // The request id comes from the connection, so ids are unique per connection.
        message = new RequestMessage(connection.nextRequestId(), !oneWay,
                ior.getProfile().getObjectKeyObject(), operation);
        if (codeSets != null) {
            message.addServiceContext(codeSets);
        }
        // Reset so a reInvoke does not keep what an earlier send_request raised.
        cachedException = null;
        InterceptorManager im = orb.getInterceptorManager();
        if (im.haveClientInterceptors()) {
            info = (ClientRequestInfoImpl) im.createClientInfo(this, message, delegate, target, dii, null, true);
            // What send_request raises is kept, not thrown. The header is still written, and the
            // caller raises it through throwCachedException.
            try {
                im.iterateSendRequest(info);
            } catch (ForwardRequest | RuntimeException e) {
                cachedException = e;
            }
        }
        // Written after send_request so the service contexts the interceptors added go into the
        // header.
        Message.writeHeader(out, GIOP_MINOR, Message.REQUEST);
        message.write(out, GIOP_MINOR);
    }

    /**
     * Picks the transmission code sets of a connection that has none, from
     * the code sets component of the profile, sets them on the connection and
     * gives the CodeSets service context that names them to the server; null
     * if the connection has its code sets. A profile without the component
     * gets ISO 8859-1 for char data and no wchar code set, and no context.
     */
    private ServiceContext negotiateCodeSets(Profile profile) {
        TaggedComponent component = profile.getComponent(TAG_CODE_SETS.value);
        int charCodeSet = ISO_8859_1;
        int wcharCodeSet = 0;
        // On the connection's monitor, so of requests racing on a new connection only the first
        // sets the code sets and sends the context.
        synchronized (connection) {
            if (connection.getCharCodeSet() != 0) {
                return null;
            }
            if (component != null) {
                byte[] data = component.component_data;
                CDRInputStream in = new CDRInputStream(orb, data, data.length);
                // The component data is an encapsulation whose first octet is its byte order.
                in.consumeEndian();
                // The char component precedes the wchar one; chooseCodeSet consumes each whole, so
                // the next one starts where it ends.
                charCodeSet = chooseCodeSet(in, false, UTF_8);
                wcharCodeSet = chooseCodeSet(in, true, UTF_16);
            }
            connection.setCodeSets(charCodeSet, wcharCodeSet);
        }
        if (component == null) {
            return null;
        }
        CDROutputHandler out = new CDROutputHandler(orb, new Sink());
        // The context data is itself an encapsulation: the endian octet, then the char and wchar
        // ids as ulongs.
        out.putEndian();
        out.write_ulong(charCodeSet);
        out.write_ulong(wcharCodeSet);
        byte[] context = WsByteBufferUtils.asByteArray(out.toByteBuffer());
        out.releaseBuffer();
        return new ServiceContext(CodeSets.value, context);
    }

    /**
     * Reads one code set component (the server's native set, then its
     * conversion sets) and picks: the server's native set if this client
     * converts to it, else the first conversion set this client converts to,
     * else the fallback.
     * @param wide whether the sets are for wchar data
     */
    private static int chooseCodeSet(CDRInputStream in, boolean wide, int fallback) {
        int chosen = in.read_ulong();
        boolean found = converts(chosen, wide);
        // Every conversion set is read even after a match, so the stream ends past this component.
        // Example: with the native set unknown and both A and B in the list convertible, A is
        // picked.
        for (int i = in.read_ulong(); i > 0; i--) {
            int conversion = in.read_ulong();
            if (!found && converts(conversion, wide)) {
                chosen = conversion;
                found = true;
            }
        }
        return found ? chosen : fallback;
    }

    /**
     * Whether this ORB has a converter for the code set: a byte code set
     * for char data, a 16-bit one for wchar data.
     */
    private static boolean converts(int codeSet, boolean wide) {
        // For wchar data only the UCS2 and UTF16 ids pass, as every other id is byte oriented.
        return CodeSetMapping.mapToJavaEncoding(codeSet) != null
            && CharToTcsConverter.getConverter(codeSet).isByteOriented() != wide;
    }

    /**
     * Raises what send_request raised, so the request is not sent.
     */
    public void throwCachedException() throws ForwardRequest {
        // Only a ForwardRequest or a RuntimeException is ever kept, so the cast holds.
        if (cachedException instanceof ForwardRequest) {
            throw (ForwardRequest) cachedException;
        }
        if (cachedException != null) {
            throw (RuntimeException) cachedException;
        }
    }

    public ClientResponse invoke() {
        marshalComplete = true;
        // Built once. After a reInvoke it already holds the new header; after fragments went out
        // it is the last Fragment message.
        if (messageBytes == null) {
            messageBytes = ((Connection.FragmentSink) getSink()).toMessageBytes(this);
        }
        int requestId = message.getRequestId();
        if (!oneWay) {
            // Registered before sending, so a reply that arrives at once is found rather than
            // dropped as not awaited.
            connection.registerPending(requestId);
        }
        try {
            connection.sendMessage(messageBytes);
        } catch (SystemException e) {
            if (!oneWay) {
                // No reply will come for a failed send, so nothing stays registered.
                connection.cancelPending(requestId);
            }
            throw e;
        }
        // A oneway request gets no reply, and this returns null.
        response = oneWay ? null : connection.awaitReply(requestId);
        return response;
    }

    public void reInvoke(IOR ior) {
        // The sent message or, before invoke, this stream's bytes; either way the body lies past
        // bodyStart.
        byte[] whole = messageBytes != null ? messageBytes : Message.toMessageBytes(this);
        CDROutputHandler out = new CDROutputHandler(orb, new Sink());
        out.setGIOPVersion((byte) 1, GIOP_MINOR);
        // Cleared so that getReplyServiceContexts gives none of the previous target's reply
        // contexts.
        response = null;
        prepare(ior, out);
        // The body keeps its bytes; only the header before it is new.
        out.write_octet_array(whole, bodyStart, whole.length - bodyStart);
        messageBytes = Message.toMessageBytes(out);
        out.releaseBuffer();
        // The header may change in length. Example: a 100-octet message with bodyStart 60 and a
        // 72-octet new header gives 112 octets and bodyStart 72.
        bodyStart = messageBytes.length - (whole.length - bodyStart);
    }

    public boolean isOneWay() {
        return oneWay;
    }

    /**
     * Whether invoke was reached, that is the caller has written all arguments.
     */
    public boolean isMarshalComplete() {
        return marshalComplete;
    }

    /**
     * Whether fragments of the message have gone out, so that it cannot be
     * sent again under another header.
     */
    public boolean isFirstFragSent() {
        return ((Connection.FragmentSink) getSink()).isFirstSent();
    }

    public ClientRequestInfoImpl getClientRequestInfo() {
        return info;
    }

    public RequestMessage getRequestMessage() {
        return message;
    }

    public List<ServiceContext> getReplyServiceContexts() {
        if (response == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(response.getServiceContextList());
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int count) {
        retryCount = count;
    }

    public void incRetryCount() {
        retryCount++;
    }

    public IOR getRetryIOR() {
        return retryIOR;
    }

    public void setRetryIOR(IOR ior) {
        retryIOR = ior;
    }

    public long getMarshalStartTime() {
        return marshalStartTime;
    }

    public void setMarshalStartTime(long time) {
        marshalStartTime = time;
    }
}

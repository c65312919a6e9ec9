package com.ibm.CORBA.iiop;

import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.jtc.orb.nio.CDROutputHandler;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.Message;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.IOP.CodeSets;
import org.omg.IOP.TAG_INTERNET_IOP;

/**
 * The header of a GIOP Request message. Up to GIOP 1.1 it starts with the
 * service contexts and carries the object key and a principal; from 1.2 it
 * starts with the request id, names the target by a TargetAddress and the
 * body starts on an 8-octet boundary.
 */
public class RequestMessage {
    /** 1.2 response flags: no reply is sent. */
    public static final byte SYNC_NONE = 0x00;

    /** 1.2 response flags: a reply is sent once the target has run. */
    public static final byte SYNC_WITH_TARGET = 0x03;

    /**
     * This shared empty principal is used because 1.2 headers carry none. New headers sent as 1.0
     * or 1.1 write a length of 0.
     */
    private static final byte[] NO_PRINCIPAL = new byte[0];

    private final int requestId;
    private final byte responseFlags;
    private final ObjectKey objectKey;
    private final String operation;
    private final byte[] principal;
    private final List<ServiceContext> serviceContexts;

    public RequestMessage(int requestId, boolean responseExpected, ObjectKey objectKey,
                          String operation) {
        // The boolean maps to SYNC_WITH_TARGET or SYNC_NONE, so isResponseExpected gives it back.
        this(requestId, responseExpected ? SYNC_WITH_TARGET : SYNC_NONE, objectKey, operation,
             NO_PRINCIPAL, new ArrayList<ServiceContext>());
    }

    private RequestMessage(int requestId, byte responseFlags, ObjectKey objectKey,
                           String operation, byte[] principal,
                           List<ServiceContext> serviceContexts) {
        this.requestId = requestId;
        this.responseFlags = responseFlags;
        this.objectKey = objectKey;
        this.operation = operation;
        this.principal = principal;
        this.serviceContexts = serviceContexts;
    }

    public int getRequestId() {
        return requestId;
    }

    /**
     * Whether the client waits for a reply (any response flag bit 0, so
     * SYNC_WITH_SERVER too).
     */
    public boolean isResponseExpected() {
        // Only bit 0 is tested: 0x03 and 0x01 give true, 0x00 gives false.
        return (responseFlags & 0x01) != 0;
    }

    public ObjectKey getObjectKey() {
        return objectKey;
    }

    public String getOperation() {
        return operation;
    }

    public byte[] getPrincipal() {
        return principal;
    }

    /**
     * The service contexts; contexts added to this list before the header is
     * written are sent with it.
     */
    public List<ServiceContext> getServiceContexts() {
        return serviceContexts;
    }

    public void addServiceContext(ServiceContext sc) {
        serviceContexts.add(sc);
    }

    /**
     * Returns the first service context with the id, null if there is none.
     */
    public ServiceContext getServiceContext(int id) {
        return ServiceContext.find(serviceContexts, id);
    }

    /**
     * Writes the header after the message header, in the layout of the GIOP
     * minor version.
     */
    public void write(CDROutputHandler out, byte giopMinor) {
        byte[] key = objectKey.getBytes();
        // From 1.2 the request id comes first, the target is a TargetAddress and the contexts come
        // last.
        if (giopMinor >= 2) {
            out.write_ulong(requestId);
            out.write_octet(responseFlags);
            // Three reserved octets follow the response flags.
            out.write_octet((byte) 0);
            out.write_octet((byte) 0);
            out.write_octet((byte) 0);
            // The target is always sent as a key.
            out.write_short(Message.KEY_ADDR);
            out.write_ulong(key.length);
            out.write_octet_array(key, 0, key.length);
            out.write_string(operation);
            ServiceContext.write(out, serviceContexts);
            // From 1.2 the body starts on an 8-octet boundary.
            Message.alignBody(out);
        } else {
            ServiceContext.write(out, serviceContexts);
            out.write_ulong(requestId);
            // Before 1.2 the flag is a boolean: true when bit 0 of the response flags is set.
            out.write_boolean(isResponseExpected());
            // Only 1.1 has three reserved octets; 1.0 goes straight on to the key.
            if (giopMinor == 1) {
                out.write_octet((byte) 0);
                out.write_octet((byte) 0);
                out.write_octet((byte) 0);
            }
            out.write_ulong(key.length);
            out.write_octet_array(key, 0, key.length);
            out.write_string(operation);
            out.write_ulong(principal.length);
            out.write_octet_array(principal, 0, principal.length);
        }
    }

    /**
     * Reads the header that follows the message header and leaves the stream
     * at the start of the body.
     */
    public static RequestMessage read(CDRReader in, byte giopMinor) {
        if (giopMinor >= 2) {
            int requestId = in.read_ulong();
            byte flags = in.read_octet();
            // Skips the three reserved octets.
            in.skip(3);
            ObjectKey key = readTarget(in, giopMinor);
            String operation = in.read_string();
            List<ServiceContext> contexts = ServiceContext.read(in);
            // The code sets are set before the body is read, so its strings use the negotiated
            // code sets.
            useCodeSets(in, contexts);
            // A header with no body has no padding to skip.
            if (!in.isAtEnd()) {
                in.toAlign(Aligner.EIGHT, 8);
            }
            // The flags are kept as sent, and 1.2 carries no principal.
            return new RequestMessage(requestId, flags, key, operation, NO_PRINCIPAL, contexts);
        }
        // Up to 1.1 the contexts come first, so the code sets are known before the operation name
        // is read.
        List<ServiceContext> contexts = ServiceContext.read(in);
        useCodeSets(in, contexts);
        int requestId = in.read_ulong();
        boolean responseExpected = in.read_boolean();
        if (giopMinor == 1) {
            in.skip(3);
        }
        ObjectKey key = readTarget(in, giopMinor);
        String operation = in.read_string();
        // The length comes from the message; 0 gives an empty principal.
        byte[] principal = new byte[in.read_ulong()];
        in.read_octet_array(principal, 0, principal.length);
        // The boolean becomes SYNC_WITH_TARGET or SYNC_NONE, the flags this class keeps.
        return new RequestMessage(requestId, responseExpected ? SYNC_WITH_TARGET : SYNC_NONE,
                                  key, operation, principal, contexts);
    }

    /**
     * Takes the transmission code sets a client names in a CodeSets service
     * context for the connection (the first ones sent hold) and reads the rest
     * of the request with them.
     */
    private static void useCodeSets(CDRReader in, List<ServiceContext> contexts) {
        Connection conn = in.getConnection();
        for (ServiceContext sc : contexts) {
            // Code set contexts are ignored on streams with no connection.
            if (sc.getId() == CodeSets.value && conn != null) {
                byte[] data = sc.getContextData();
                CDRInputStream encap = new CDRInputStream(in.orb(), data, data.length);
                // The context data is an encapsulation whose first octet gives its own byte order.
                encap.consumeEndian();
                int charCodeSet = encap.read_ulong();
                int wcharCodeSet = encap.read_ulong();
                // The connection's lock is held so that, of two racing requests, only the first
                // sets the code sets. A char code set of 0 means none is set yet.
                synchronized (conn) {
                    if (conn.getCharCodeSet() == 0) {
                        conn.setCodeSets(charCodeSet, wcharCodeSet);
                    }
                }
                // These are the connection's code sets, which may be earlier ones than this
                // context named.
                in.setCodeSets(conn.getCharCodeSet(), conn.getWCharCodeSet());
            }
        }
    }

    /**
     * Reads the target of a Request or LocateRequest: an object key up to
     * GIOP 1.1, a TargetAddress from 1.2 (a key, an IIOP profile or a
     * reference whose IIOP profile gives the key).
     */
    public static ObjectKey readTarget(CDRReader in, byte giopMinor) {
        // Before 1.2 the target is always a bare key.
        short disposition = giopMinor >= 2 ? in.read_short() : Message.KEY_ADDR;
        switch (disposition) {
        case Message.KEY_ADDR:
            return new ObjectKey(readOctets(in));
        case Message.PROFILE_ADDR: {
            int tag = in.read_ulong();
            byte[] body = readOctets(in);
            // Only an IIOP profile can give the object key.
            if (tag != TAG_INTERNET_IOP.value) {
                throw new MARSHAL("Target profile tag " + tag + " is not IIOP", 0,
                                  CompletionStatus.COMPLETED_NO);
            }
            return new com.ibm.rmi.Profile(in.orb(), body).getObjectKeyObject();
        }
        case Message.REFERENCE_ADDR: {
            // The selected index is read and dropped; the key comes from the reference's IIOP
            // profile whatever was selected.
            in.read_ulong(); // selected profile index: the IIOP profile is used
            com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR((com.ibm.rmi.ORB) in.orb());
            ior.read(in);
            return ior.getProfile().getObjectKeyObject();
        }
        default:
            throw new MARSHAL("Unknown target address disposition " + disposition, 0,
                              CompletionStatus.COMPLETED_NO);
        }
    }

    private static byte[] readOctets(CDRReader in) {
        // A length of 0 gives an empty array.
        byte[] bytes = new byte[in.read_ulong()];
        in.read_octet_array(bytes, 0, bytes.length);
        return bytes;
    }

    @Override
    public String toString() {
        return "RequestMessage[id=" + requestId + ", op=" + operation + ", flags=" + responseFlags
            + ", contexts=" + serviceContexts + "]";
    }
}

package com.ibm.rmi;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.nio.Sink;
import com.ibm.jtc.orb.nio.CDROutputHandler;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ClientResponseReader;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.Message;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;

/**
 * The client side of GIOP: makes the requests of client delegates and finds
 * where an object lives with LocateRequest messages.
 */
public class ClientGIOP {
    /**
     * This is the GIOP minor version; the message header and the LocateRequest are both written as
     * version 1.2.
     */
    private static final byte GIOP_MINOR = 2;

    private final com.ibm.rmi.iiop.ORB orb;

    public ClientGIOP(com.ibm.rmi.corba.ORB orb) {
        // Any ORB other than a com.ibm.rmi.iiop.ORB fails here with a ClassCastException.
        this.orb = (com.ibm.rmi.iiop.ORB) orb;
    }

    /**
     * Makes a request to the target of the IOR, its header written and ready
     * for the arguments.
     * @param oneWay true when no reply is expected
     * @param dii the dynamic request this request is made for, or null
     */
    public ClientRequest createRequest(IOR ior, String operation, boolean oneWay,
            org.omg.CORBA.Object target, ClientDelegate delegate, org.omg.CORBA.Request dii) {
        return new ClientRequestImpl(orb, ior, operation, oneWay, target, delegate, dii);
    }

    /**
     * Asks the target's server where the object is, following forwards.
     * @return the IOR the object answers at
     * @throws OBJECT_NOT_EXIST if a server does not know the object
     */
    public IOR locate(IOR ior, ClientDelegate delegate) {
        // Each pass asks the server at the current IOR. A forward starts another pass, and no
        // limit is placed on how many forwards are followed.
        while (true) {
            Profile profile = (Profile) ior.getProfile();
            Connection connection = orb.getTransportManager().get(profile, delegate, null);
            // Every attempt, including one after a forward, gets a new request id.
            int requestId = connection.nextRequestId();
            CDROutputHandler out = new CDROutputHandler(orb, new Sink());
            out.setGIOPVersion((byte) 1, GIOP_MINOR);
            Message.writeHeader(out, GIOP_MINOR, Message.LOCATE_REQUEST);
            Message.writeLocateRequest(out, GIOP_MINOR, requestId, profile.getObjectKeyObject());
            byte[] message = Message.toMessageBytes(out);
            // The message bytes are copied out before the buffers are released.
            out.releaseBuffer();
            // Registered before sending, so the pending entry exists whenever a reply can come. A
            // failed send removes it again.
            connection.registerPending(requestId);
            try {
                connection.sendMessage(message);
            } catch (RuntimeException e) {
                connection.cancelPending(requestId);
                throw e;
            }
            ClientResponseReader reply = connection.awaitReply(requestId);
            switch (reply.getLocateStatus()) {
            case ClientResponseReader.UNKNOWN_OBJECT:
                throw new OBJECT_NOT_EXIST("Object unknown to its server", 0,
                        CompletionStatus.COMPLETED_NO);
            case ClientResponseReader.OBJECT_FORWARD:
            case ClientResponseReader.OBJECT_FORWARD_PERM:
                // Temporary and permanent forwards are both followed for this call only. The
                // caller's IOR is not changed.
                ior = reply.getForwardedIOR();
                break;
            case ClientResponseReader.LOC_SYSTEM_EXCEPTION:
                // The system exception sent in the reply is thrown in this thread.
                throw reply.getSystemException();
            default:
                // OBJECT_HERE; a request for another addressing mode is left to the request itself
                return ior;
            }
        }
    }
}

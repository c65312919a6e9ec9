/*
 * Reads the header of a GIOP Reply or LocateReply in the constructor, leaving the stream at the
 * body. Locate replies carry no service contexts, and their status is translated so that callers
 * can use the reply tests for both kinds. The body getters (system exception, forwarded IOR,
 * addressing disposition) each read from the current stream position and cache the result, so a
 * caller should use only the one that matches the status.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IIOPInputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.jtc.orb.nio.Aligner;

import java.util.Arrays;

import org.omg.CORBA.SystemException;

/**
 * A Reply or LocateReply message as the client reads it: the header is read
 * when the message arrives, the body is read through this stream. A locate
 * reply's status is mapped onto the reply statuses (a forward, a system
 * exception, a request for another addressing mode).
 */
public class ClientResponseReader extends IIOPInputStream implements ClientResponse {
    /** Reply statuses. */
    public static final int NO_EXCEPTION = 0;
    public static final int USER_EXCEPTION = 1;
    public static final int SYSTEM_EXCEPTION = 2;
    public static final int LOCATION_FORWARD = 3;
    public static final int LOCATION_FORWARD_PERM = 4;
    public static final int NEEDS_ADDRESSING_MODE = 5;

    /** Locate reply statuses. */
    public static final int UNKNOWN_OBJECT = 0;
    public static final int OBJECT_HERE = 1;
    public static final int OBJECT_FORWARD = 2;
    public static final int OBJECT_FORWARD_PERM = 3;
    public static final int LOC_SYSTEM_EXCEPTION = 4;
    public static final int LOC_NEEDS_ADDRESSING_MODE = 5;

    /**
     * Shared empty array: the contexts of every locate reply, and the type argument for toArray.
     */
    private static final ServiceContext[] NO_CONTEXTS = new ServiceContext[0];

    private final int requestId;
    private final int replyStatus;
    private final int locateStatus;
    private final ServiceContext[] serviceContexts;
    /**
     * These three are null until their getter first reads them from the body.
     */
    private SystemException systemException;
    private IOR forwardedIOR;
    private Short addressingDisposition;

    public ClientResponseReader(org.omg.CORBA.ORB orb, byte[] message, int length, Connection conn) {
        super(orb, message, length, conn);
        // A LocateReply header is only the request id and the locate status.
        if (getMessageType() == Message.LOCATE_REPLY) {
            requestId = read_ulong();
            locateStatus = read_ulong();
            serviceContexts = NO_CONTEXTS;
            replyStatus = replyStatusOf(locateStatus);
            // from GIOP 1.2 a locate reply body starts on an 8-octet boundary
            if (locateStatus >= OBJECT_FORWARD && getGIOPMinor() >= 2) {
                // Statuses 2 to 5 all carry a body (an IOR, an exception or a disposition), so
                // only these need the aligned start.
                toAlign(Aligner.EIGHT, 8);
            }
        } else {
            ReplyMessage reply = ReplyMessage.read(this, getGIOPMinor());
            requestId = reply.getRequestId();
            replyStatus = reply.getReplyStatus();
            locateStatus = -1;
            serviceContexts = reply.getServiceContexts().toArray(NO_CONTEXTS);
        }
    }

    /**
     * OBJECT_HERE and UNKNOWN_OBJECT both map to NO_EXCEPTION; getLocateStatus is the only way to
     * tell them apart.
     */
    private static int replyStatusOf(int locateStatus) {
        switch (locateStatus) {
        case OBJECT_FORWARD:
            return LOCATION_FORWARD;
        case OBJECT_FORWARD_PERM:
            return LOCATION_FORWARD_PERM;
        case LOC_SYSTEM_EXCEPTION:
            return SYSTEM_EXCEPTION;
        case LOC_NEEDS_ADDRESSING_MODE:
            return NEEDS_ADDRESSING_MODE;
        default:
            return NO_EXCEPTION;
        }
    }

    public int getRequestId() {
        return requestId;
    }

    /**
     * The status of a locate reply, -1 for a reply.
     */
    public int getLocateStatus() {
        return locateStatus;
    }

    public boolean isSystemException() {
        return replyStatus == SYSTEM_EXCEPTION;
    }

    public synchronized SystemException getSystemException() {
        // The cache keeps a second call from reading past the exception, and synchronization keeps
        // two threads from both consuming the body.
        if (systemException == null) {
            systemException = readSystemException();
        }
        return systemException;
    }

    public boolean isUserException() {
        return replyStatus == USER_EXCEPTION;
    }

    public boolean isLocationForward() {
        return replyStatus == LOCATION_FORWARD
            || replyStatus == LOCATION_FORWARD_PERM;
    }

    public synchronized IOR getForwardedIOR() {
        if (forwardedIOR == null) {
            // The cast means this reader only works with an ORB of type com.ibm.rmi.ORB.
            com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR((com.ibm.rmi.ORB) orb());
            ior.read(this);
            forwardedIOR = ior;
        }
        return forwardedIOR;
    }

    public boolean isNeedsAddressingMode() {
        return replyStatus == NEEDS_ADDRESSING_MODE;
    }

    /**
     * The addressing disposition the server asks for, read from the body once.
     */
    public synchronized short getAddressingDisposition() {
        if (addressingDisposition == null) {
            // The field is a boxed Short, so null can mean not yet read, even though a disposition
            // may be 0.
            addressingDisposition = read_short();
        }
        return addressingDisposition;
    }

    public ServiceContext getServiceContext(int id) {
        // Always finds nothing for a locate reply, because its context array is empty.
        return ServiceContext.find(Arrays.asList(serviceContexts), id);
    }

    public ServiceContext[] getServiceContextList() {
        return serviceContexts;
    }
}

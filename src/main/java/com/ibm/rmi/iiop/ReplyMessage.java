package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.jtc.orb.nio.CDROutputHandler;

import java.util.List;

/**
 * The header of a GIOP Reply message: service contexts, request id and
 * reply status (a ClientResponseReader status) up to GIOP 1.1; request id,
 * reply status and service contexts from 1.2, where the body starts on an
 * 8-octet boundary.
 */
public class ReplyMessage {
    private final int requestId;
    private final int replyStatus;
    private final List<ServiceContext> serviceContexts;

    public ReplyMessage(int requestId, int replyStatus, List<ServiceContext> serviceContexts) {
        this.requestId = requestId;
        this.replyStatus = replyStatus;
        this.serviceContexts = serviceContexts;
    }

    public int getRequestId() {
        return requestId;
    }

    public int getReplyStatus() {
        return replyStatus;
    }

    public List<ServiceContext> getServiceContexts() {
        return serviceContexts;
    }

    /**
     * Writes the header after the message header, in the layout of the GIOP
     * minor version.
     */
    public void write(CDROutputHandler out, byte giopMinor) {
        if (giopMinor >= 2) {
            out.write_ulong(requestId);
            out.write_ulong(replyStatus);
            ServiceContext.write(out, serviceContexts);
            // Pads so that the body starts on an 8-octet boundary, which read skips in the same
            // way.
            Message.alignBody(out);
        } else {
            // Up to GIOP 1.1 the service contexts come before the request id and status.
            ServiceContext.write(out, serviceContexts);
            out.write_ulong(requestId);
            out.write_ulong(replyStatus);
        }
    }

    /**
     * Reads the header that follows the message header and leaves the stream
     * at the start of the body.
     */
    public static ReplyMessage read(CDRReader in, byte giopMinor) {
        if (giopMinor >= 2) {
            int requestId = in.read_ulong();
            int replyStatus = in.read_ulong();
            List<ServiceContext> contexts = ServiceContext.read(in);
            // A reply with no body carries no padding, so aligning is skipped when the message
            // ends at the contexts.
            if (!in.isAtEnd()) {
                in.toAlign(Aligner.EIGHT, 8);
            }
            return new ReplyMessage(requestId, replyStatus, contexts);
        }
        List<ServiceContext> contexts = ServiceContext.read(in);
        // Java evaluates arguments left to right, so the request id is read before the reply
        // status, matching the write order.
        return new ReplyMessage(in.read_ulong(), in.read_ulong(), contexts);
    }

    @Override
    public String toString() {
        return "ReplyMessage[id=" + requestId + ", status=" + replyStatus + ", contexts="
            + serviceContexts + "]";
    }
}

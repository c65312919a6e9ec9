package com.ibm.CORBA.channel.giop;

import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPVersionException;
import com.ibm.rmi.iiop.Message;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.IOException;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

/**
 * Routes what the GIOP channel reads into the broker: fragments are joined
 * on the connection in the order read, requests dispatched through the
 * subcontract registry, replies handed to their waiting caller. Reading
 * moves to another thread as soon as a message is whole (EARLY).
 */
public class GIOPChannelPlugin {
    public GIOPReadSchedulingPolicy getGiopReadSchedulingPolicy() {
        return GIOPReadSchedulingPolicy.EARLY;
    }

    /**
     * Looks at the header of a message before it is decoded, and joins a
     * fragment onto its message before reading moves to another thread.
     * @return the whole message, null while fragments are to come
     * @throws GIOPVersionException if it is not a GIOP header this ORB reads
     * @throws CloseConnectionMessageException for a CloseConnection message
     */
    public WsByteBuffer[] processIncomingMsg(GIOPConnection connection, WsByteBuffer[] message)
        throws CloseConnectionMessageException, GIOPVersionException, IOException {
        byte[] header = new byte[Message.HEADER_SIZE];
        // duplicate() lets the header be read without moving the position of message[0], which the
        // decoder reads from later. The header is taken from the first buffer only.
        message[0].duplicate().get(header, 0, Message.HEADER_SIZE);
        if (!Message.isValidHeader(header)) {
            throw new GIOPVersionException("Malformed GIOP header from " + connection.getConnection());
        }
        // This is tested before fragments, so a CloseConnection is never joined or dispatched.
        if (header[Message.TYPE_OFFSET] == Message.CLOSE_CONNECTION) {
            throw new CloseConnectionMessageException("CloseConnection from " + connection.getConnection());
        }
        // The last fragment has the more-fragments flag clear but is of type FRAGMENT. Both tests
        // are needed so every piece goes to joinFragments.
        if (Message.hasMoreFragments(header) || header[Message.TYPE_OFFSET] == Message.FRAGMENT) {
            byte[] whole = connection.getConnection().joinFragments(WsByteBufferUtils.asByteArray(message));
            // joinFragments gives null until the last fragment is in. The whole message then goes
            // on as one buffer.
            return whole == null ? null : new WsByteBuffer[] { WsByteBuffer.wrap(whole, 0, whole.length) };
        }
        return message;
    }

    /**
     * The context of a whole message, as it is.
     */
    public GIOPMessageContext processIncomingContext(GIOPConnection connection, GIOPMessageContext context) {
        return context;
    }

    public void routeIncomingRequest(GIOPConnection connection, GIOPMessageContext context) {
        // Requests and replies take the same path; the connection's dispatch handles both.
        connection.getConnection().dispatch(context.getMessage().getBytes());
    }

    public void routeIncomingReply(GIOPConnection connection, GIOPMessageContext context) {
        connection.getConnection().dispatch(context.getMessage().getBytes());
    }

    /**
     * The reply to a request of this side could not be read: its caller gets COMM_FAILURE.
     */
    public void routeErrorResponse(GIOPConnection connection, int requestId, Exception e) {
        // COMPLETED_MAYBE is used because the request went out, so whether the target ran it is
        // not known.
        COMM_FAILURE failure = new COMM_FAILURE("Unreadable reply: " + e, Connection.MESSAGE_ERROR_RECEIVED,
                                                CompletionStatus.COMPLETED_MAYBE);
        // The read failure is kept as the cause in the caller's trace.
        failure.initCause(e);
        connection.getConnection().failPending(requestId, failure);
    }
}

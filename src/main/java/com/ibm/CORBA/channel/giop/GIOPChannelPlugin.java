package com.ibm.CORBA.channel.giop;

import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.channel.giop.MessageReader;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPVersionException;
import com.ibm.rmi.iiop.Message;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

/**
 * Routes what the GIOP channel reads into the broker: fragments are joined
 * on the connection, requests dispatched through the subcontract registry,
 * replies handed to their waiting caller. Reading moves to another thread
 * as soon as a message is whole (EARLY).
 */
public class GIOPChannelPlugin {
    private final com.ibm.rmi.iiop.ORB orb;

    public GIOPChannelPlugin(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    public GIOPReadSchedulingPolicy getGiopReadSchedulingPolicy() {
        return GIOPReadSchedulingPolicy.EARLY;
    }

    /**
     * Looks at the header of a message before it is decoded.
     * @throws GIOPVersionException if it is not a GIOP header this ORB reads
     * @throws CloseConnectionMessageException for a CloseConnection message
     */
    public WsByteBuffer[] processIncomingMsg(GIOPConnection connection, WsByteBuffer[] message)
        throws CloseConnectionMessageException, GIOPVersionException {
        byte[] header = new byte[Message.HEADER_SIZE];
        message[0].duplicate().get(header, 0, Message.HEADER_SIZE);
        if (!Message.isValidHeader(header)) {
            throw new GIOPVersionException("Malformed GIOP header from " + connection.getConnection());
        }
        if (header[Message.TYPE_OFFSET] == Message.CLOSE_CONNECTION) {
            throw new CloseConnectionMessageException("CloseConnection from " + connection.getConnection());
        }
        return message;
    }

    /**
     * Joins a fragment onto its message.
     * @return the context of the whole message, null while fragments are to come
     */
    public GIOPMessageContext processIncomingContext(GIOPConnection connection, GIOPMessageContext context)
        throws Exception {
        byte[] bytes = context.getMessage().getBytes();
        byte[] whole = connection.getConnection().joinFragments(bytes);
        if (whole == null || whole == bytes) {
            return whole == null ? null : context;
        }
        return MessageReader.createGIOPMessageContext(orb, connection.getConnection(),
                new WsByteBuffer[] { WsByteBuffer.wrap(whole, 0, whole.length) });
    }

    public void routeIncomingRequest(GIOPConnection connection, GIOPMessageContext context) {
        connection.getConnection().dispatch(context.getMessage().getBytes());
    }

    public void routeIncomingReply(GIOPConnection connection, GIOPMessageContext context) {
        connection.getConnection().dispatch(context.getMessage().getBytes());
    }

    /**
     * The reply to a request of this side could not be read: its caller gets COMM_FAILURE.
     */
    public void routeErrorResponse(GIOPConnection connection, int requestId, Exception e) {
        COMM_FAILURE failure = new COMM_FAILURE("Unreadable reply: " + e, Connection.MESSAGE_ERROR_RECEIVED,
                                                CompletionStatus.COMPLETED_MAYBE);
        failure.initCause(e);
        connection.getConnection().failPending(requestId, failure);
    }
}

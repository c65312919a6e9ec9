package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.CloseConnectionMessageException;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.Message;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;

/**
 * A GIOP channel connection: the ORB's connection that requests are
 * dispatched and replies awaited on, and its writer.
 */
public class GIOPConnection extends TCPConnectionContext {
    /** The SendingContextRunTime service context: the partner's codebase reference. */
    private static final int SENDING_CONTEXT_RUN_TIME = 6;

    private final Connection connection;
    private final MessageWriter writer;
    private final boolean commTrace;
    /**
     * Volatile because the reader thread that marks the close may not be the one that later
     * reports the failure.
     */
    private volatile boolean closing;

    public GIOPConnection(Connection connection, GIOPChannelConfig config) {
        this.connection = connection;
        this.writer = new MessageWriter(connection);
        this.commTrace = config.isCommTraceEnabled();
    }

    public Connection getConnection() {
        return connection;
    }

    public MessageWriter getWriteInterface() {
        return writer;
    }

    public boolean isCommTraceEnabled() {
        return commTrace;
    }

    /** Data arrived or is awaited: nothing times idle connections here. */
    public void updateActivityIndicator() {
    }

    /** Notes that the partner is closing the connection. */
    public void markCloseConnection(CloseConnectionMessageException e) {
        // Remembered so that a read failure after the partner's CloseConnection counts as the
        // partner closing. Waiting callers then get TRANSIENT, not COMM_FAILURE.
        closing = true;
    }

    /** The partner closed: callers still waiting get TRANSIENT. */
    public void closeConnection(CloseConnectionMessageException e) {
        connection.closedByPartner();
    }

    /** Reading failed: the connection is closed, waiting callers get COMM_FAILURE. */
    public void closeConnection(Exception e) {
        if (closing) {
            connection.closedByPartner();
        } else {
            connection.readFailed();
        }
    }

    public boolean isPostInitialRequestContexts() {
        return connection.isPostInitialRequestContexts();
    }

    public void setPostInitialRequestContexts(GIOPMessageContext context) {
        connection.setPostInitialRequestContexts();
    }

    /**
     * Keeps the partner's codebase reference from a SendingContextRunTime
     * service context of the message.
     */
    public void consumeServiceContexts(GIOPMessageContext context) {
        // If the message holds several such contexts, the last one read is kept.
        for (ServiceContext sc : context.getServiceContexts()) {
            if (sc.getId() == SENDING_CONTEXT_RUN_TIME) {
                connection.setCodeBaseRefByteArray(sc.getContextData());
            }
        }
    }

    public byte[] getCodeBaseRefBytes() {
        return connection.getCodeBaseRefBytes();
    }

    /**
     * Whether the message is one that the server side handles (a request,
     * locate request or cancel), not a reply to this side.
     */
    public boolean isServerMode(GIOPMessageContext context, boolean afterRead) {
        // Replies and other messages of the partner's server side give false. The afterRead flag
        // does not change the answer.
        int type = context.getMessage().getType();
        return type == Message.REQUEST || type == Message.LOCATE_REQUEST || type == Message.CANCEL_REQUEST;
    }

    /**
     * Tells the partner that a message it sent could not be handled.
     */
    public void sendExceptionResponse(Exception e, GIOPMessageContext context, int requestId) {
        connection.sendError();
    }
}

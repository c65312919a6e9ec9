package com.ibm.rmi.channel.giop;

import com.ibm.rmi.iiop.Connection;

import java.io.IOException;

import org.omg.CORBA.SystemException;

/**
 * Writes whole messages to a GIOP channel connection, through the
 * connection's own writing so they never interleave with its replies.
 */
public class MessageWriter {
    private final Connection connection;

    public MessageWriter(Connection connection) {
        this.connection = connection;
    }

    public void write(byte[] message) throws IOException {
        try {
            connection.sendMessage(message);
        } catch (SystemException e) {
            // The CORBA system exception is kept as the cause, so callers that handle only
            // IOException still see the broker's failure.
            throw new IOException(e.toString(), e);
        }
    }
}

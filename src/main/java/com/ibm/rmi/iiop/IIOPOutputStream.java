package com.ibm.rmi.iiop;

import com.ibm.rmi.channel.giop.MessageWriter;

import java.io.IOException;

/**
 * An outgoing message that a GIOP channel connection writes: for now the
 * MessageError sent for a malformed header.
 */
public class IIOPOutputStream {
    /**
     * Null until setMessage; writeTo before then throws NullPointerException.
     */
    private MessageErrorMessage message;

    /**
     * @param conn the connection the message is for, null if not known
     */
    public IIOPOutputStream(ORB orb, Connection conn) {
    }

    public void setMessage(MessageErrorMessage message) {
        this.message = message;
    }

    public void writeTo(MessageWriter writer) throws IOException {
        // The whole message goes out in a single write.
        writer.write(message.toBytes());
    }
}

package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.channel.giop.GIOPCDRInputHandler;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

/**
 * A message read from a GIOP channel connection, with the codebase
 * reference of its connection.
 */
public class GIOPMessageContextBase implements GIOPMessageContext {
    private final Message message;
    /**
     * Null until setSendingContextBytes is called.
     */
    private byte[] sendingContextBytes;

    public GIOPMessageContextBase(Message message) {
        this.message = message;
    }

    /**
     * Makes the message of the buffers: one whole message, header included.
     * @throws GIOPVersionException if the header is not a GIOP header this ORB reads
     */
    public static Message createMessage(GIOPCDRInputHandler handler, WsByteBuffer[] buffers)
        throws GIOPVersionException {
        byte[] bytes = WsByteBufferUtils.asByteArray(buffers);
        // The length test comes first so isValidHeader, which reads up to index 7, never runs past
        // a short array.
        if (bytes.length < Message.HEADER_SIZE || !Message.isValidHeader(bytes)) {
            // The caller answers this with a MessageError.
            throw new GIOPVersionException("Malformed GIOP header");
        }
        return new Message(bytes);
    }

    public Message getMessage() {
        return message;
    }

    public byte[] getSendingContextBytes() {
        return sendingContextBytes;
    }

    public void setSendingContextBytes(byte[] bytes) {
        sendingContextBytes = bytes;
    }

    public ServiceContext[] getServiceContexts() {
        // Null until Message.read has filled it, and for message types read leaves alone.
        return message.getServiceContexts();
    }

    public boolean isResponseExpected() {
        return message.isResponseExpected();
    }
}

package com.ibm.CORBA.iiop;

import com.ibm.jtc.orb.nio.CDRInputHandler;
import com.ibm.jtc.orb.nio.SimpleBufferHandler;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.Message;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/**
 * A whole GIOP message read as a CDR stream: the message header is read
 * here, giving the byte order and GIOP version; the stream is left after it,
 * with alignment counted from the start of the message.
 */
public class IIOPInputStream extends CDRInputHandler {

    private static final long serialVersionUID = 0L;

    /**
     * The type is kept from the header because the stream has moved past it.
     */
    private final int messageType;

    /**
     * @param message the message, its 12-byte header included
     * @param length the bytes of the message
     * @param conn the connection the message came on, null if none
     */
    public IIOPInputStream(org.omg.CORBA.ORB orb, byte[] message, int length, Connection conn) {
        super(new SimpleBufferHandler(orb, conn,
                                      new WsByteBuffer[] { WsByteBuffer.wrap(message, 0, length) }));
        // Skips to the version octets; the octets before them are not checked here.
        skip(Message.MAJOR_OFFSET);
        byte major = read_octet();
        byte minor = read_octet();
        byte flags = read_octet();
        messageType = read_octet();
        // The byte order is set before the size is read, because the size is written in the
        // sender's byte order.
        setEndian((flags & Message.FLAG_LITTLE_ENDIAN) != 0);
        // The size is read only to move past it; the stream is then at the start of the message
        // body.
        read_ulong(); // the message size
        setGIOPVersion(major, minor);
    }

    /**
     * The message type from the header (a Message constant).
     */
    public int getMessageType() {
        return messageType;
    }
}

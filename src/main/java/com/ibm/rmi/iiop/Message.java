package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.iiop.IIOPInputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.jtc.orb.iiop.MessageHandler;
import com.ibm.jtc.orb.nio.CDROutputHandler;
import com.ibm.rmi.channel.giop.GIOPCDRInputHandler;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.omg.CORBA.INTERNAL;

/**
 * The GIOP message header: magic, version, flags, message type and body
 * size, and the small messages: CloseConnection and MessageError (a header
 * only), LocateRequest and LocateReply. An instance is one message read
 * from a GIOP channel connection, with what its header says.
 */
public final class Message {
    public static final int REQUEST = 0;
    public static final int REPLY = 1;
    public static final int CANCEL_REQUEST = 2;
    public static final int LOCATE_REQUEST = 3;
    public static final int LOCATE_REPLY = 4;
    public static final int CLOSE_CONNECTION = 5;
    public static final int MESSAGE_ERROR = 6;
    public static final int FRAGMENT = 7;

    /**
     * 4 magic octets, major, minor, flags, type and a 4-octet size: 12 octets.
     */
    public static final int HEADER_SIZE = 12;

    /** GIOP 1.2 target address dispositions. */
    public static final short KEY_ADDR = 0;
    public static final short PROFILE_ADDR = 1;
    public static final short REFERENCE_ADDR = 2;

    /** Flags bit 0: the message is little-endian. */
    public static final int FLAG_LITTLE_ENDIAN = 0x01;

    /** Flags bit 1 (GIOP 1.1 on): more fragments follow. */
    public static final int FLAG_MORE_FRAGMENTS = 0x02;

    /** Offsets within the header. */
    public static final int MAJOR_OFFSET = 4;
    public static final int MINOR_OFFSET = 5;
    public static final int FLAGS_OFFSET = 6;
    public static final int TYPE_OFFSET = 7;
    public static final int SIZE_OFFSET = 8;

    private final byte[] bytes;
    private int requestId;
    private boolean responseExpected;
    private ServiceContext[] serviceContexts;

    /**
     * @param bytes the whole message, header included
     */
    Message(byte[] bytes) {
        this.bytes = bytes;
    }

    public int getType() {
        return bytes[TYPE_OFFSET];
    }

    /** The whole message's size, header included. */
    public int getSize() {
        // Unlike msgSize, this counts the header: a 12-octet header with a 20-octet body gives 32.
        return bytes.length;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /** The request id of the message, 0 for a message that has none. */
    public int getRequestId() {
        return requestId;
    }

    public boolean isResponseExpected() {
        return responseExpected;
    }

    public ServiceContext[] getServiceContexts() {
        return serviceContexts;
    }

    /**
     * Reads the request id, and for a whole request or reply the header's
     * service contexts and whether a response is expected.
     */
    public void read(GIOPCDRInputHandler handler) {
        MessageHandler data = handler.getDataHandler();
        byte minor = bytes[MINOR_OFFSET];
        int type = getType();
        // A fragment with more to follow lacks the rest of its header, so only a whole request or
        // reply is parsed in full.
        boolean whole = !hasMoreFragments(bytes);
        if (type == REQUEST && whole) {
            RequestMessage header = RequestMessage.read(new IIOPInputStream(data.getOrb(), bytes, bytes.length,
                                                                            data.getConnection()), minor);
            requestId = header.getRequestId();
            responseExpected = header.isResponseExpected();
            // In a request whose first fragment has more to follow, the id and flags come from the
            // branch below only from GIOP 1.2. Before 1.2 they stay 0 and false.
            serviceContexts = header.getServiceContexts().toArray(new ServiceContext[0]);
        } else if (type == REPLY && whole) {
            ReplyMessage header = ReplyMessage.read(new IIOPInputStream(data.getOrb(), bytes, bytes.length,
                                                                        data.getConnection()), minor);
            requestId = header.getRequestId();
            serviceContexts = header.getServiceContexts().toArray(new ServiceContext[0]);
        } else if (type == CANCEL_REQUEST || type == LOCATE_REQUEST || type == LOCATE_REPLY
                   || (minor >= 2 && type != CLOSE_CONNECTION && type != MESSAGE_ERROR)) {
            // Expects at least 4 body octets after the header.
            requestId = getInt(bytes, HEADER_SIZE);
            // In a 1.2 request the response flags octet follows the request id, and bit 0 set
            // means a reply is expected. A LocateRequest always gets a reply.
            responseExpected = type == LOCATE_REQUEST || (type == REQUEST && (bytes[HEADER_SIZE + 4] & 0x01) != 0);
        }
    }

    /**
     * The context that the message is handed on in.
     */
    public GIOPMessageContext createMessageContext(WsByteBuffer[] buffers) {
        return new GIOPMessageContextBase(this);
    }

    /**
     * Writes a header for a message of the given type; the size field is a
     * placeholder that {@link #toMessageBytes} fills in.
     */
    public static void writeHeader(CDROutputHandler out, byte giopMinor, int type) {
        out.write_octet((byte) 'G');
        out.write_octet((byte) 'I');
        out.write_octet((byte) 'O');
        out.write_octet((byte) 'P');
        // Major version is always 1.
        out.write_octet((byte) 1);
        out.write_octet(giopMinor);
        // Flags carry only the byte order; the more-fragments bit is never set here.
        out.write_octet((byte) (out.littleEndian() ? FLAG_LITTLE_ENDIAN : 0));
        out.write_octet((byte) type);
        // Size stays 0 until toMessageBytes patches it, so the header must be the first thing
        // written to out.
        out.write_ulong(0);
    }

    /**
     * Returns all bytes written to out with the header's size field set to
     * the body size.
     */
    public static byte[] toMessageBytes(CDROutputHandler out) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(out.getSize());
        try {
            out.writeTo(bytes);
        } catch (IOException e) {
            throw new INTERNAL(e.toString());
        }
        byte[] message = bytes.toByteArray();
        // The size excludes the header: a 32-octet message gets 20.
        setMsgSize(message, message.length - HEADER_SIZE);
        return message;
    }

    /**
     * Returns the body size from a header, in the byte order its flags give.
     */
    public static int msgSize(byte[] header12) {
        // header12 needs at least 12 octets.
        return getInt(header12, SIZE_OFFSET);
    }

    /**
     * Sets the size field of a header, in the byte order its flags give.
     */
    static void setMsgSize(byte[] message, int size) {
        putInt(message, SIZE_OFFSET, size, isLittleEndian(message));
    }

    public static boolean isLittleEndian(byte[] header) {
        return (header[FLAGS_OFFSET] & FLAG_LITTLE_ENDIAN) != 0;
    }

    /**
     * Whether the message is a fragment that more fragments continue.
     */
    public static boolean hasMoreFragments(byte[] header) {
        // Bit 1 of the flags means more fragments only from GIOP 1.1 on, so a 1.0 message is never
        // treated as fragmented.
        return header[MINOR_OFFSET] >= 1 && (header[FLAGS_OFFSET] & FLAG_MORE_FRAGMENTS) != 0;
    }

    /**
     * Whether a header starts with the GIOP magic and names version 1.0, 1.1
     * or 1.2 and a known message type.
     */
    public static boolean isValidHeader(byte[] header) {
        // A Fragment is only valid from GIOP 1.1.
        return header[0] == 'G' && header[1] == 'I' && header[2] == 'O' && header[3] == 'P'
            && header[MAJOR_OFFSET] == 1 && header[MINOR_OFFSET] >= 0 && header[MINOR_OFFSET] <= 2
            && header[TYPE_OFFSET] >= REQUEST && header[TYPE_OFFSET] <= FRAGMENT
            && (header[TYPE_OFFSET] != FRAGMENT || header[MINOR_OFFSET] >= 1);
    }

    /**
     * Reads the int at an offset of a message, in the message's byte order;
     * from GIOP 1.2 the request id sits right after the header.
     */
    static int getInt(byte[] message, int offset) {
        // & 0xFF undoes sign extension of each byte. Octets 00 00 01 02 read 258 big-endian and
        // 0x02010000 little-endian.
        int b0 = message[offset] & 0xFF;
        int b1 = message[offset + 1] & 0xFF;
        int b2 = message[offset + 2] & 0xFF;
        int b3 = message[offset + 3] & 0xFF;
        if (isLittleEndian(message)) {
            return b3 << 24 | b2 << 16 | b1 << 8 | b0;
        }
        return b0 << 24 | b1 << 16 | b2 << 8 | b3;
    }

    private static void putInt(byte[] message, int offset, int value, boolean littleEndian) {
        for (int i = 0; i < 4; i++) {
            // Big-endian: 258 is written as 00 00 01 02; little-endian: 02 01 00 00.
            int shift = littleEndian ? 8 * i : 24 - 8 * i;
            message[offset + i] = (byte) (value >>> shift);
        }
    }

    /**
     * A message with no body: CloseConnection or MessageError.
     */
    public static byte[] headerOnly(byte giopMinor, int type) {
        // Flags 0 mean big-endian; the size of 0 reads the same in either order, so the body is
        // empty.
        return new byte[] { 'G', 'I', 'O', 'P', 1, giopMinor, 0, (byte) type, 0, 0, 0, 0 };
    }

    /**
     * Writes a LocateRequest header: request id and the target, an object key
     * up to GIOP 1.1, a KeyAddr target address from 1.2.
     */
    public static void writeLocateRequest(CDROutputHandler out, byte giopMinor, int requestId,
                                          ObjectKey key) {
        out.write_ulong(requestId);
        // From 1.2 the target is a TargetAddress whose short discriminator KeyAddr precedes the
        // key.
        if (giopMinor >= 2) {
            out.write_short(KEY_ADDR);
        }
        byte[] bytes = key.getBytes();
        // The key goes out as an octet sequence: length, then the octets.
        out.write_ulong(bytes.length);
        out.write_octet_array(bytes, 0, bytes.length);
    }

    /**
     * Writes a LocateReply header; from GIOP 1.2 a body that follows
     * (a forward IOR) starts on an 8-octet boundary.
     */
    public static void writeLocateReply(CDROutputHandler out, byte giopMinor, int requestId,
                                        int locateStatus) {
        out.write_ulong(requestId);
        out.write_ulong(locateStatus);
        // Only statuses from OBJECT_FORWARD up are followed by a body needing alignment.
        if (giopMinor >= 2 && locateStatus >= ClientResponseReader.OBJECT_FORWARD) {
            alignBody(out);
        }
    }

    /**
     * Pads the stream to an 8-octet boundary counted from the message start.
     */
    public static void alignBody(CDROutputHandler out) {
        // Counts from the stream's start, which includes the header when writeHeader wrote to the
        // same stream. A size of 20 gets 4 zero octets, ending at 24.
        while (out.getSize() % 8 != 0) {
            out.write_octet((byte) 0);
        }
    }
}

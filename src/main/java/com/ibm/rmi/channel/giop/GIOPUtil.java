package com.ibm.rmi.channel.giop;

import com.ibm.rmi.iiop.Message;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/**
 * Reads the body size from a GIOP header.
 */
public final class GIOPUtil {

    private GIOPUtil() {
    }

    public static int msgSize(byte[] header) {
        return Message.msgSize(header);
    }

    /**
     * The body size from the header at the buffer's position; the position stays.
     */
    public static int msgSize(WsByteBuffer buffer) {
        byte[] header = new byte[Message.HEADER_SIZE];
        // Reading through a duplicate leaves this buffer's position unchanged, so the header stays
        // in place for the caller to read again.
        buffer.duplicate().get(header, 0, header.length);
        return Message.msgSize(header);
    }
}

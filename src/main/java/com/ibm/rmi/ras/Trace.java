package com.ibm.rmi.ras;

import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;

/**
 * The communication trace: dumps the bytes of messages sent and received.
 */
public final class Trace {
    private static final String CLASS = Trace.class.getName();

    private Trace() {
    }

    /**
     * Dumps length bytes of data from offset to the trace, in hex.
     * @param rawString whether data is the raw message
     * @param inBound whether it was received rather than sent
     */
    public static void dump(String title, boolean rawString, boolean inBound, byte[] data,
                            int length, int offset, TransportConnection connection) {
        StringBuilder sb = new StringBuilder(title).append(inBound ? " from " : " to ")
            .append(connection.getRemoteHost()).append(':').append(connection.getRemotePort())
            .append(", ").append(length).append(" bytes:");
        // offset + length must lie within data. Output is 16 bytes per line, each as two lowercase
        // hex digits and a space; for example, 10 prints "0a ".
        for (int i = 0; i < length; i++) {
            if (i % 16 == 0) {
                sb.append('\n');
            }
            sb.append(String.format("%02x ", data[offset + i] & 0xFF));
        }
        // Written at trace level 1.
        Trc.info(1L, sb.toString(), CLASS, "dump");
    }
}

package com.ibm.jtc.orb.nio;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.util.HexFormat;

/**
 * Helpers for the buffers of the CDR streams.
 */
public final class ByteBufferUtils {

    private ByteBufferUtils() {
    }

    /**
     * The remaining bytes of the buffers in hex, one line per buffer;
     * positions stay as they are.
     */
    public static String bytesToHexString(WsByteBuffer[] buffers) {
        StringBuilder sb = new StringBuilder();
        for (WsByteBuffer b : buffers) {
            // Each buffer is converted on its own, so a line ends at every buffer boundary. An
            // empty buffer gives an empty line.
            sb.append(HexFormat.of().formatHex(WsByteBufferUtils.asByteArray(new WsByteBuffer[] { b })));
            sb.append('\n');
        }
        return sb.toString();
    }
}

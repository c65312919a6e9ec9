package com.ibm.CORBA.ras;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.util.HexFormat;

/**
 * Formats stream buffers for trace.
 */
public final class HexFormatter {

    private static final int ROW = 16;

    private HexFormatter() {
    }

    /**
     * Dumps each buffer from 0 to its limit, 16 bytes a row with the offset in
     * front; the current buffer is flagged with its position.
     */
    public static String format(WsByteBuffer[] buffers, WsByteBuffer current) {
        HexFormat hex = HexFormat.ofDelimiter(" ");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buffers.length; i++) {
            WsByteBuffer b = buffers[i];
            sb.append("buffer ").append(i).append(": position ").append(b.position())
              .append(", limit ").append(b.limit());
            if (b == current) {
                sb.append(" (current)");
            }
            sb.append('\n');
            byte[] bytes = new byte[b.limit()];
            // Reads through a duplicate so the caller's position and limit in the buffer stay as
            // they were.
            b.duplicate().position(0).get(bytes, 0, bytes.length);
            // A limit of 20 gives rows at offsets 00000000 and 00000010, the second holding only 4
            // bytes. A limit of 0 gives the header line alone.
            for (int off = 0; off < bytes.length; off += ROW) {
                sb.append(String.format("%08x  ", off))
                  .append(hex.formatHex(bytes, off, Math.min(off + ROW, bytes.length)))
                  .append('\n');
            }
        }
        return sb.toString();
    }
}

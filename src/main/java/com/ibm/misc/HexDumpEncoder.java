package com.ibm.misc;

/**
 * Formats bytes as a hex dump for reading: each line shows the offset of
 * its first byte (at least four hex digits), up to 16 bytes in hexadecimal (in two groups of eight),
 * and the same bytes as characters, with '.' for those not printable:
 * <pre>
 * 0000: 48 65 6C 6C 6F 2C 20 77  6F 72 6C 64 21 0A 00 FF  Hello, world!...
 * </pre>
 */
public class HexDumpEncoder {

    private static final int BYTES_PER_LINE = 16;

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Returns the hex dump of <code>buf</code>, each line ended by the
     * line separator; an empty array gives an empty string.
     */
    public String encodeBuffer(byte[] buf) {
        String lineSeparator = System.lineSeparator();
        StringBuilder out = new StringBuilder();
        // An empty array never enters the loop and gives an empty string.
        for (int start = 0; start < buf.length; start += BYTES_PER_LINE) {
            int count = Math.min(BYTES_PER_LINE, buf.length - start);
            // The offset is padded to at least four digits and grows past that: offset 65536
            // prints as "10000".
            String offset = Integer.toHexString(start).toUpperCase();
            for (int pad = offset.length(); pad < 4; pad++) {
                out.append('0');
            }
            out.append(offset);
            out.append(':');
            for (int i = 0; i < BYTES_PER_LINE; i++) {
                // The extra space before the ninth byte splits the line into two groups of eight.
                out.append(i == BYTES_PER_LINE / 2 ? "  " : " ");
                if (i < count) {
                    appendHex(out, buf[start + i]);
                } else {
                    // A short last line is padded so that its character column lines up with the
                    // full lines.
                    out.append("  ");
                }
            }
            out.append("  ");
            for (int i = 0; i < count; i++) {
                // The mask makes the byte unsigned. Only 0x20 to 0x7E print as themselves; 0x0A
                // and 0xFF print as '.'.
                int b = buf[start + i] & 0xFF;
                out.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
            }
            out.append(lineSeparator);
        }
        return out.toString();
    }

    /** Appends the low eight bits of <code>b</code> as two hex digits. */
    private static void appendHex(StringBuilder out, int b) {
        // A negative byte arrives sign-extended; the masks keep its low eight bits, so -1 prints
        // as "FF".
        out.append(HEX_DIGITS[(b >>> 4) & 0x0F]);
        out.append(HEX_DIGITS[b & 0x0F]);
    }
}

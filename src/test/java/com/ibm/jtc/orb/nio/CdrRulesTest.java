/*
 * Checks the exact bytes that the broker's CDR output streams write, and that input streams made
 * from them read the same values back. One ORB from Orbs.ours() is shared by all tests and
 * destroyed after them. Tests either take a stream from orb.create_output_stream() or build a
 * CDROutputHandler directly to choose the byte order and a small buffer size, then use bytes() to
 * compare the stream's content against an exact expected array.
 */
package com.ibm.jtc.orb.nio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.Orbs;
import com.ibm.CORBA.nio.Sink;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * The bytes the broker's CDR streams write: alignment, strings, byte order,
 * and the end of the stream.
 */
class CdrRulesTest {

    static ORB orb;

    @BeforeAll
    static void start() {
        orb = Orbs.ours();
    }

    @AfterAll
    static void stop() {
        orb.destroy();
    }

    static byte[] bytes(OutputStream out) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ((CDROutputStream) out).writeTo(bytes);
        return bytes.toByteArray();
    }

    /**
     * Narrows each int to a byte, so values above 127, such as 0xbd, can be listed as plain
     * numbers.
     */
    static byte[] b(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    void longAfterOctetIsPaddedToFour() throws Exception {
        OutputStream out = orb.create_output_stream();
        out.write_octet((byte) 7);
        out.write_long(0x01020304);
        out.write_short((short) 5);
        out.write_double(1.5);
        // Traced: octet 7 at offset 0, then three 0xbd padding bytes up to offset 4, the long
        // big-endian at offsets 4–7, the short at 8–9, six padding bytes up to offset 16 for the
        // 8-byte double, then 1.5 as IEEE 754 (0x3ff8 followed by six zero bytes).
        assertArrayEquals(b(7, 0xbd, 0xbd, 0xbd, 1, 2, 3, 4, 0, 5, 0xbd, 0xbd, 0xbd, 0xbd, 0xbd, 0xbd,
                            0x3f, 0xf8, 0, 0, 0, 0, 0, 0), bytes(out));
        InputStream in = out.create_input_stream();
        assertEquals(7, in.read_octet());
        assertEquals(0x01020304, in.read_long());
        assertEquals(5, in.read_short());
        assertEquals(1.5, in.read_double());
    }

    @Test
    void stringLengthCountsClosingNul() throws Exception {
        OutputStream out = orb.create_output_stream();
        out.write_string("abc");
        out.write_string("");
        // The length counts the closing NUL: "abc" is written as length 4, then a b c 0; the empty
        // string, already at the 4-aligned offset 8, is length 1 followed by a single 0, for 13
        // bytes in total.
        assertArrayEquals(b(0, 0, 0, 4, 'a', 'b', 'c', 0, 0, 0, 0, 1, 0), bytes(out));
        CDRInputStream in = (CDRInputStream) out.create_input_stream();
        // peekUserExceptionId reads the first string without consuming it, so read_string still
        // returns "abc".
        assertEquals("abc", in.peekUserExceptionId());
        assertEquals("abc", in.read_string());
        assertEquals("", in.read_string());
    }

    @Test
    void littleEndianStreamIsReadInItsOrder() throws Exception {
        // The true argument makes the stream little-endian, as the byte layout below shows.
        OutputStream out = new CDROutputHandler(orb, new Sink(), true);
        ((com.ibm.rmi.iiop.CDRWriter) out).putEndian();
        out.write_long(0x01020304);
        out.write_short((short) 0x0506);
        // putEndian writes flag byte 1, then three padding bytes; the long follows in
        // little-endian order as 4 3 2 1, and the short as 6 5.
        assertArrayEquals(b(1, 0xbd, 0xbd, 0xbd, 4, 3, 2, 1, 6, 5), bytes(out));
        CDRInputStream in = (CDRInputStream) out.create_input_stream();
        // The endian flag is read first so that the reads after it use little-endian order.
        in.consumeEndian();
        assertEquals(0x01020304, in.read_long());
        assertEquals(0x0506, in.read_short());
    }

    @Test
    void valuesGoOnAcrossBuffers() {
        // The final argument 8 keeps each buffer small, so every longlong and string written below
        // runs over buffer boundaries.
        OutputStream out = new CDROutputHandler(orb, new Sink(), false, 8);
        for (int i = 0; i < 10; i++) {
            out.write_octet((byte) i);
            // Multiplying by 1000000007 gives each iteration a distinct 64-bit value that stays
            // well within the range of long.
            out.write_longlong(i * 1000000007L);
            out.write_string("value " + i);
        }
        InputStream in = out.create_input_stream();
        for (int i = 0; i < 10; i++) {
            assertEquals(i, in.read_octet());
            assertEquals(i * 1000000007L, in.read_longlong());
            assertEquals("value " + i, in.read_string());
        }
    }

    @Test
    void markAndStepBackCrossBuffers() {
        OutputStream out = new CDROutputHandler(orb, new Sink(), false, 8);
        out.write_long(1);
        out.write_long(2);
        out.write_long(3);
        out.write_string("over three buffers");
        CDRInputHandler in = (CDRInputHandler) out.create_input_stream();
        in.read_long();
        in.read_long();
        in.read_long();
        // Stepping back 8 bytes from the end of the third long crosses back over a buffer
        // boundary, to the start of the second long.
        in.skip(-8);
        assertEquals(2, in.read_long());
        assertEquals(3, in.read_long());
        assertEquals("over three buffers", in.peekUserExceptionId());
        assertEquals("over three buffers", in.read_string());
        // After the final string, no bytes remain to be read.
        assertTrue(in.isAtEnd());
    }

    @Test
    void readingPastTheEndIsMarshal() {
        OutputStream out = orb.create_output_stream();
        out.write_short((short) 1);
        InputStream in = out.create_input_stream();
        in.read_short();
        // Only two bytes were written, so a four-byte read past the end throws MARSHAL with this
        // minor code and COMPLETED_MAYBE.
        MARSHAL e = assertThrows(MARSHAL.class, in::read_long);
        assertEquals(1330446344, e.minor);
        assertEquals(CompletionStatus.COMPLETED_MAYBE, e.completed);
    }
}

/*
 * Marshals primitives, chars, strings and their arrays onto the ORB's CDR output streams and reads
 * them back in the same order, checking each value. output() and input() work as a pair. output()
 * builds a writer with a chosen byte order, GIOP minor version and char and wchar code sets, and
 * writes the byte-order flag first. input() turns that writer into a reader, consumes the flag and
 * applies the same version and code sets. Other tests use the ORB's default stream directly, and
 * the failing cases check that unrepresentable text and undecodable octets raise DATA_CONVERSION
 * or MARSHAL.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.CORBA.iiop.Orbs;
import com.ibm.CORBA.nio.Sink;
import com.ibm.jtc.orb.nio.CDROutputHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Primitives, chars and strings written on the ORB's streams and read back, in the default and
 * in negotiated code sets, both byte orders and GIOP 1.1 and 1.2.
 */
class PrimitiveStreamTest {

    /**
     * Code set ids for setCodeSets. Each test passes the same pair to output() and input(),
     * because the reader decodes with the sets it is given, not with those the writer used.
     */
    static final int UTF8 = 0x05010001;
    static final int UTF16 = 0x00010109;
    static final int UCS2 = 0x00010100;
    static final int CP1252 = 0x100204E4;

    /**
     * LATIN1_TEXT holds only ISO 8859-1 characters, so it fits the default char code set.
     * WIDE_TEXT needs a wide set and ends in a surrogate pair: one character outside the 16-bit
     * range, held as two Java chars.
     */
    static final String LATIN1_TEXT = "Grüße, façade à Øre";
    static final String WIDE_TEXT = "Ελληνικά 日本語 € \uD834\uDD1E";

    /**
     * One ORB, created before the first test and destroyed after the last, shared by every stream
     * here.
     */
    static ORB orb;

    @BeforeAll
    static void start() {
        orb = Orbs.ours();
    }

    @AfterAll
    static void stop() {
        orb.destroy();
    }

    /** An output stream of the given byte order, GIOP 1.minor and code sets, its first octet the byte order flag. */
    static CDROutputHandler output(boolean littleEndian, int minor, int tcsC, int tcsW) {
        CDROutputHandler out = new CDROutputHandler(orb, new Sink(), littleEndian);
        out.setGIOPVersion((byte) 1, (byte) minor);
        out.setCodeSets(tcsC, tcsW);
        // input() calls consumeEndian before reading any data, and that call matches this first
        // octet; without it the reader would start out of step with the data.
        out.write_boolean(littleEndian);
        return out;
    }

    /**
     * Builds the reader for a writer made by output(). The cast needs the ORB's own reader type,
     * and consumeEndian comes first to match the flag octet. The version and code sets given must
     * equal the writer's, because the reads decode with them.
     */
    static CDRReader input(OutputStream out, int minor, int tcsC, int tcsW) {
        CDRReader in = (CDRReader) out.create_input_stream();
        in.consumeEndian();
        in.setGIOPVersion((byte) 1, (byte) minor);
        in.setCodeSets(tcsC, tcsW);
        return in;
    }

    @Test
    void everyPrimitiveAndArrayRoundTrips() {
        boolean[] booleans = { true, false, true };
        byte[] octets = { 0, -1, 127, -128 };
        short[] shorts = { Short.MIN_VALUE, -1, 0, Short.MAX_VALUE };
        int[] longs = { Integer.MIN_VALUE, -1, 0, Integer.MAX_VALUE };
        long[] longlongs = { Long.MIN_VALUE, -1L, 0L, Long.MAX_VALUE };
        float[] floats = { -0.5f, Float.MIN_VALUE, Float.MAX_VALUE, Float.NaN };
        double[] doubles = { Math.PI, Double.MIN_VALUE, -Double.MAX_VALUE, Double.NEGATIVE_INFINITY };
        char[] chars = "çàüÿ".toCharArray();
        char[] wchars = "Ωλ日€".toCharArray();

        // CDR carries no type tags, so the reads below must follow exactly the order of the
        // writes; one read out of order misaligns every check after it.
        OutputStream out = orb.create_output_stream();
        out.write_boolean(true);
        out.write_octet((byte) 0xA5);
        out.write_short((short) -2);
        // Unsigned kinds reuse Java's signed types, so 0xFFFE is the bit pattern of short -2 and
        // comes back as that same value. The unsigned array calls reuse the signed arrays for the
        // same reason.
        out.write_ushort((short) 0xFFFE);
        out.write_long(-123456789);
        out.write_ulong(0xFFFFFFFE);
        out.write_longlong(-1234567890123L);
        out.write_ulonglong(0xFFFFFFFFFFFFFFFEL);
        out.write_float(3.25f);
        out.write_double(-2.5e300);
        out.write_char('é');
        out.write_wchar('日');
        out.write_string(LATIN1_TEXT);
        out.write_wstring(WIDE_TEXT);
        // Empty strings are written too, so zero-length text is checked in both the narrow and the
        // wide form.
        out.write_string("");
        out.write_wstring("");
        out.write_boolean_array(booleans, 0, booleans.length);
        out.write_octet_array(octets, 0, octets.length);
        out.write_short_array(shorts, 0, shorts.length);
        out.write_ushort_array(shorts, 0, shorts.length);
        out.write_long_array(longs, 0, longs.length);
        out.write_ulong_array(longs, 0, longs.length);
        out.write_longlong_array(longlongs, 0, longlongs.length);
        out.write_ulonglong_array(longlongs, 0, longlongs.length);
        out.write_float_array(floats, 0, floats.length);
        out.write_double_array(doubles, 0, doubles.length);
        out.write_char_array(chars, 0, chars.length);
        out.write_wchar_array(wchars, 0, wchars.length);

        // The default stream needs neither output() nor input(): its reader is taken straight from
        // the writer once all writes are done.
        InputStream in = out.create_input_stream();
        assertTrue(in.read_boolean());
        assertEquals((byte) 0xA5, in.read_octet());
        assertEquals((short) -2, in.read_short());
        assertEquals((short) 0xFFFE, in.read_ushort());
        assertEquals(-123456789, in.read_long());
        assertEquals(0xFFFFFFFE, in.read_ulong());
        assertEquals(-1234567890123L, in.read_longlong());
        assertEquals(0xFFFFFFFFFFFFFFFEL, in.read_ulonglong());
        assertEquals(3.25f, in.read_float());
        assertEquals(-2.5e300, in.read_double());
        assertEquals('é', in.read_char());
        assertEquals('日', in.read_wchar());
        assertEquals(LATIN1_TEXT, in.read_string());
        assertEquals(WIDE_TEXT, in.read_wstring());
        assertEquals("", in.read_string());
        assertEquals("", in.read_wstring());
        boolean[] b = new boolean[booleans.length];
        in.read_boolean_array(b, 0, b.length);
        assertArrayEquals(booleans, b);
        byte[] o = new byte[octets.length];
        in.read_octet_array(o, 0, o.length);
        assertArrayEquals(octets, o);
        short[] s = new short[shorts.length];
        in.read_short_array(s, 0, s.length);
        assertArrayEquals(shorts, s);
        in.read_ushort_array(s, 0, s.length);
        assertArrayEquals(shorts, s);
        int[] l = new int[longs.length];
        in.read_long_array(l, 0, l.length);
        assertArrayEquals(longs, l);
        in.read_ulong_array(l, 0, l.length);
        assertArrayEquals(longs, l);
        long[] ll = new long[longlongs.length];
        in.read_longlong_array(ll, 0, ll.length);
        assertArrayEquals(longlongs, ll);
        in.read_ulonglong_array(ll, 0, ll.length);
        assertArrayEquals(longlongs, ll);
        float[] f = new float[floats.length];
        in.read_float_array(f, 0, f.length);
        assertArrayEquals(floats, f);
        double[] d = new double[doubles.length];
        in.read_double_array(d, 0, d.length);
        assertArrayEquals(doubles, d);
        char[] c = new char[chars.length];
        in.read_char_array(c, 0, c.length);
        assertArrayEquals(chars, c);
        char[] w = new char[wchars.length];
        in.read_wchar_array(w, 0, w.length);
        assertArrayEquals(wchars, w);
    }

    @Test
    void negotiatedCodeSetsRoundTripInBothByteOrdersAndGiopVersions() {
        char[] wchars = "Ωλ日€".toCharArray();
        // Eight combinations: two byte orders, times GIOP 1.1 and 1.2, times UCS2 and UTF16 for
        // wchar. Char is always UTF8, so the narrow string can carry Japanese, the euro sign and a
        // surrogate pair.
        for (boolean littleEndian : new boolean[] { false, true }) {
            for (int minor = 1; minor <= 2; minor++) {
                for (int tcsW : new int[] { UCS2, UTF16 }) {
                    String text = "日本語 € ü \uD834\uDD1E";
                    CDROutputHandler out = output(littleEndian, minor, UTF8, tcsW);
                    out.write_string(text);
                    out.write_wstring(WIDE_TEXT);
                    out.write_wchar('€');
                    out.write_wchar_array(wchars, 0, wchars.length);
                    // A narrow char after the wide array checks that the reader ends the array at
                    // the same offset and alignment the writer did.
                    out.write_char('x');
                    CDRReader in = input(out, minor, UTF8, tcsW);
                    // Names the combination in every failure message, so a failing case shows
                    // which one it was.
                    String where = "little endian " + littleEndian + ", GIOP 1." + minor + ", wchar set " + tcsW;
                    assertEquals(text, in.read_string(), where);
                    assertEquals(WIDE_TEXT, in.read_wstring(), where);
                    assertEquals('€', in.read_wchar(), where);
                    char[] w = new char[wchars.length];
                    in.read_wchar_array(w, 0, w.length);
                    assertArrayEquals(wchars, w, where);
                    assertEquals('x', in.read_char(), where);
                }
            }
        }
    }

    @Test
    void wstringOctetsFollowTheStreamByteOrder() {
        for (int tcsW : new int[] { UCS2, UTF16 }) {
            // GIOP 1.2: length in octets, no closing null
            CDROutputHandler out = output(true, 2, UTF8, tcsW);
            // The stream is little endian, so in both wide sets 'é' (U+00E9) appears as the octets
            // E9 then 00, after a length of 2 octets; the raw reads below see that layout
            // directly.
            out.write_wstring("é");
            CDRReader in = input(out, 2, UTF8, tcsW);
            assertEquals(2, in.read_long());
            assertEquals((byte) 0xE9, in.read_octet());
            assertEquals(0, in.read_octet());

            // GIOP 1.1: length in chars with the closing null
            out = output(false, 1, UTF8, tcsW);
            // The stream is big endian. 'é' comes back as one short 0xE9 followed by a null short,
            // and the length 2 counts the char plus that null.
            out.write_wstring("é");
            in = input(out, 1, UTF8, tcsW);
            assertEquals(2, in.read_long());
            assertEquals(0xE9, in.read_short());
            assertEquals(0, in.read_short());
        }
    }

    @Test
    void utf16ByteOrderMarkDecidesTheOrder() {
        // Both arrays are six-octet wstring bodies. Each starts with a byte order mark and holds
        // the same two chars in opposite orders, and each must decode to "Aé" from a big-endian
        // stream.
        byte[][] marked = {
            { (byte) 0xFE, (byte) 0xFF, 0, 'A', 0, (byte) 0xE9 },
            { (byte) 0xFF, (byte) 0xFE, 'A', 0, (byte) 0xE9, 0 },
        };
        for (byte[] octets : marked) {
            CDROutputHandler out = output(false, 2, UTF8, UTF16);
            // The length and octets are written by hand, the way a GIOP 1.2 wstring is laid out,
            // so the writer adds no mark or conversion of its own.
            out.write_long(octets.length);
            out.write_octet_array(octets, 0, octets.length);
            CDRReader in = input(out, 2, UTF8, UTF16);
            assertEquals("Aé", in.read_wstring());
        }
    }

    @Test
    void textOutsideTheCodeSetIsRefused() {
        // the default char code set is ISO 8859-1
        OutputStream out = orb.create_output_stream();
        // Writing refuses rather than substitutes: the euro sign and a CJK char have no ISO 8859-1
        // form, so both raise DATA_CONVERSION.
        assertThrows(DATA_CONVERSION.class, () -> out.write_string("price in €"));
        assertThrows(DATA_CONVERSION.class, () -> out.write_char('日'));
    }

    @Test
    void undecodableOctetsAreRefused() {
        byte[] malformedUtf8 = { 'a', (byte) 0xC3, '(' };
        CDROutputHandler out = output(false, 2, UTF8, UTF16);
        // A GIOP string length counts the closing null: three octets plus the null gives 4, and
        // the null is written after them.
        out.write_long(malformedUtf8.length + 1);
        out.write_octet_array(malformedUtf8, 0, malformedUtf8.length);
        out.write_octet((byte) 0);
        CDRReader in = input(out, 2, UTF8, UTF16);
        // Malformed octets in UTF8 raise MARSHAL. The next case, a well-formed octet with no
        // mapping in the code set, raises DATA_CONVERSION instead.
        assertThrows(MARSHAL.class, in::read_string);

        // 0x81 has no char in code page 1252
        byte[] unmapped = { 'a', (byte) 0x81 };
        out = output(false, 2, CP1252, UTF16);
        out.write_long(unmapped.length + 1);
        out.write_octet_array(unmapped, 0, unmapped.length);
        out.write_octet((byte) 0);
        CDRReader in2 = input(out, 2, CP1252, UTF16);
        assertThrows(DATA_CONVERSION.class, in2::read_string);
    }
}

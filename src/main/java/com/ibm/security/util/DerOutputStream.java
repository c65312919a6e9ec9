package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;

/**
 * Writes DER (ASN.1 distinguished encoding) values one after another;
 * <code>toByteArray()</code> returns the encoding written so far.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    /** Creates an empty stream. */
    public DerOutputStream() {
        super();
    }

    /** Creates an empty stream whose buffer starts at <code>size</code> bytes. */
    public DerOutputStream(int size) {
        super(size);
    }

    /*
     * The put methods declare IOException, as every writer of values that
     * can be refused does, even where the value at hand is always accepted.
     */

    /** Writes <code>octets</code> as an OCTET STRING. */
    public void putOctetString(byte[] octets) throws IOException {
        putValue(DerValue.tag_OctetString, octets);
    }

    /** Writes <code>i</code> as an INTEGER, in two's complement. */
    public void putInteger(BigInteger i) throws IOException {
        // toByteArray gives the shortest two's complement, e.g. 128 gives 00 80 and -1 gives FF.
        putValue(DerValue.tag_Integer, i.toByteArray());
    }

    /** Writes <code>i</code> as an INTEGER, in two's complement. */
    public void putInteger(int i) throws IOException {
        putInteger(BigInteger.valueOf(i));
    }

    /** Writes <code>b</code> as a BOOLEAN: 0xFF for true, 0x00 for false. */
    public void putBoolean(boolean b) throws IOException {
        // DER requires 0xFF for TRUE.
        putValue(DerValue.tag_Boolean, new byte[] {b ? (byte) 0xFF : 0});
    }

    /** Writes <code>oid</code> as an OBJECT IDENTIFIER. */
    public void putOID(ObjectIdentifier oid) throws IOException {
        putValue(DerValue.tag_ObjectId, oid.contents());
    }

    /** Writes <code>bits</code> as a BIT STRING with no unused bits. */
    public void putBitString(byte[] bits) throws IOException {
        // The leading byte, left 0, is the count of unused bits.
        byte[] contents = new byte[bits.length + 1];
        System.arraycopy(bits, 0, contents, 1, bits.length);
        putValue(DerValue.tag_BitString, contents);
    }

    /**
     * Writes <code>bits</code> as a BIT STRING of exactly that many bits,
     * index 0 first. A named-bit list is written with its trailing false
     * bits left out, so the caller trims them.
     */
    public void putUnalignedBitString(boolean[] bits) throws IOException {
        // For example, 10 bits take 2 bytes with 6 unused bits; bits[0] goes in the high bit of
        // the first byte.
        int bytes = (bits.length + 7) / 8;
        byte[] contents = new byte[bytes + 1];
        contents[0] = (byte) (bytes * 8 - bits.length);
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                contents[1 + i / 8] |= (byte) (0x80 >>> (i % 8));
            }
        }
        putValue(DerValue.tag_BitString, contents);
    }

    /**
     * Writes <code>s</code> as a PrintableString.
     *
     * @exception IOException if <code>s</code> holds a character outside the
     *            PrintableString set
     */
    public void putPrintableString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            if (!DerValue.isPrintableStringChar(s.charAt(i))) {
                throw new IOException("character '" + s.charAt(i)
                    + "' is not allowed in a PrintableString");
            }
        }
        // Every character was checked above, so the ASCII encoding is exact.
        putValue(DerValue.tag_PrintableString, s.getBytes(StandardCharsets.US_ASCII));
    }

    /** Writes <code>s</code> as a UTF8String. */
    public void putUTF8String(String s) throws IOException {
        putValue(DerValue.tag_UTF8String, s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes <code>s</code> as an IA5String.
     *
     * @exception IOException if <code>s</code> holds a character above 0x7F
     */
    public void putIA5String(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0x7F) {
                throw new IOException("character '" + s.charAt(i)
                    + "' is not allowed in an IA5String");
            }
        }
        putValue(DerValue.tag_IA5String, s.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Writes <code>s</code> as a BMPString.
     *
     * @exception IOException if <code>s</code> holds a character outside the
     *            Basic Multilingual Plane
     */
    public void putBMPString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            // A surrogate would take two 16-bit units for one character. Each BMP character is two
            // bytes, e.g. "A" gives 00 41.
            if (Character.isSurrogate(s.charAt(i))) {
                throw new IOException("a BMPString cannot hold characters beyond U+FFFF");
            }
        }
        putValue(DerValue.tag_BMPString, s.getBytes(StandardCharsets.UTF_16BE));
    }

    /**
     * Writes <code>d</code> as a UTCTime, YYMMDDHHMMSSZ, to the second.
     *
     * @exception IOException if the year is not within 1950 to 2049
     */
    public void putUTCTime(Date d) throws IOException {
        ZonedDateTime t = d.toInstant().atZone(ZoneOffset.UTC);
        if (t.getYear() < 1950 || t.getYear() > 2049) {
            throw new IOException("year " + t.getYear() + " cannot be written as a UTCTime");
        }
        // Two-digit year: 1950 gives "50" and 2049 gives "49".
        String s = String.format("%02d%02d%02d%02d%02d%02dZ", t.getYear() % 100,
            t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond());
        putValue(DerValue.tag_UtcTime, s.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Writes <code>d</code> as a GeneralizedTime, YYYYMMDDHHMMSSZ, to the
     * second.
     *
     * @exception IOException if the year is not within 0 to 9999
     */
    public void putGeneralizedTime(Date d) throws IOException {
        ZonedDateTime t = d.toInstant().atZone(ZoneOffset.UTC);
        if (t.getYear() < 0 || t.getYear() > 9999) {
            throw new IOException("year " + t.getYear() + " cannot be written as a GeneralizedTime");
        }
        String s = String.format("%04d%02d%02d%02d%02d%02dZ", t.getYear(),
            t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond());
        putValue(DerValue.tag_GeneralizedTime, s.getBytes(StandardCharsets.US_ASCII));
    }

    /** Writes the encoding of <code>value</code> as it is. */
    public void putDerValue(DerValue value) throws IOException {
        value.encode(this);
    }

    /** Writes a SEQUENCE holding <code>values</code> in the order given. */
    public void putSequence(DerValue[] values) throws IOException {
        DerOutputStream elements = new DerOutputStream();
        for (DerValue value : values) {
            value.encode(elements);
        }
        write(DerValue.tag_Sequence, elements);
    }

    /**
     * Writes a SET OF holding <code>values</code>, sorted by their encodings
     * as DER requires.
     */
    public void putSet(DerValue[] values) throws IOException {
        // The whole encodings of the members, tag and length included, are what is sorted.
        byte[][] encodings = new byte[values.length][];
        for (int i = 0; i < values.length; i++) {
            encodings[i] = values[i].toByteArray();
        }
        Arrays.sort(encodings, DerOutputStream::compareEncodings);
        DerOutputStream elements = new DerOutputStream();
        for (byte[] encoding : encodings) {
            elements.write(encoding, 0, encoding.length);
        }
        write(DerValue.tag_Set, elements);
    }

    /**
     * Writes a value with the given tag whose contents are what
     * <code>contents</code> holds, e.g. a SEQUENCE or an explicit [n] around
     * the values written to it.
     */
    public void write(byte tag, DerOutputStream contents) throws IOException {
        write(tag, contents.toByteArray());
    }

    /**
     * Writes a value with the given tag and contents, e.g. an IMPLICIT [n]
     * of a primitive type.
     */
    public void write(byte tag, byte[] contents) throws IOException {
        putValue(tag, contents);
    }

    /** Writes a tag, the length of <code>contents</code>, then the contents. */
    private void putValue(byte tag, byte[] contents) {
        // write(int) keeps the low 8 bits of the tag.
        write(tag);
        putLength(contents.length);
        write(contents, 0, contents.length);
    }

    /** Writes a definite length in its shortest form. */
    private void putLength(int length) {
        // For example, 127 gives 7F, 200 gives 81 C8, and 300 gives 82 01 2C.
        if (length < 0x80) {
            write(length);
            return;
        }
        int count = 0;
        // This counts the bytes the length needs. The unsigned shift ends the loop for any int.
        for (int rest = length; rest != 0; rest >>>= 8) {
            count++;
        }
        write(0x80 | count);
        for (int shift = 8 * (count - 1); shift >= 0; shift -= 8) {
            write(length >>> shift);
        }
    }

    /**
     * Orders two encodings as X.690 orders the members of a SET OF: byte by
     * byte, unsigned, the shorter one padded with zero bytes at its end.
     */
    private static int compareEncodings(byte[] a, byte[] b) {
        // Zero padding makes an encoding equal to a longer one that only adds zero bytes.
        // Otherwise, at a common prefix the shorter sorts first, e.g. 31 03 before 31 03 01.
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            int x = i < a.length ? a[i] & 0xFF : 0;
            int y = i < b.length ? b[i] & 0xFF : 0;
            if (x != y) {
                // Both values are 0 to 255, so the difference cannot overflow.
                return x - y;
            }
        }
        return 0;
    }
}

package com.ibm.security.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;

/**
 * One DER (ASN.1 distinguished encoding) value: its tag and the contents
 * octets that follow its length.
 */
public class DerValue {

    /** Class bits of a context-specific tag. */
    public static final byte TAG_CONTEXT = (byte) 0x80;

    /** Tag of a BOOLEAN. */
    public static final byte tag_Boolean = 0x01;

    /** Tag of an INTEGER. */
    public static final byte tag_Integer = 0x02;

    /** Tag of a BIT STRING. */
    public static final byte tag_BitString = 0x03;

    /** Tag of an OCTET STRING. */
    public static final byte tag_OctetString = 0x04;

    /** Tag of a NULL. */
    public static final byte tag_Null = 0x05;

    /** Tag of an OBJECT IDENTIFIER. */
    public static final byte tag_ObjectId = 0x06;

    /** Tag of a UTF8String. */
    public static final byte tag_UTF8String = 0x0C;

    /** Tag of a NumericString. */
    public static final byte tag_NumericString = 0x12;

    /** Tag of a PrintableString. */
    public static final byte tag_PrintableString = 0x13;

    /** Tag of a TeletexString (T61String). */
    public static final byte tag_T61String = 0x14;

    /** Tag of an IA5String. */
    public static final byte tag_IA5String = 0x16;

    /** Tag of a UTCTime. */
    public static final byte tag_UtcTime = 0x17;

    /** Tag of a GeneralizedTime. */
    public static final byte tag_GeneralizedTime = 0x18;

    /** Tag of a VisibleString. */
    public static final byte tag_VisibleString = 0x1A;

    /** Tag of a GeneralString. */
    public static final byte tag_GeneralString = 0x1B;

    /** Tag of a UniversalString. */
    public static final byte tag_UniversalString = 0x1C;

    /** Tag of a BMPString. */
    public static final byte tag_BMPString = 0x1E;

    /** Tag of a SEQUENCE (and SEQUENCE OF), constructed. */
    public static final byte tag_Sequence = 0x30;

    /** Tag of a SET (and SET OF), constructed. */
    public static final byte tag_Set = 0x31;

    /** Bit of a tag that marks a constructed encoding. */
    private static final byte CONSTRUCTED = 0x20;

    /** The largest number of bytes a long-form length may take. */
    static final int MAX_LENGTH_BYTES = 4;

    /**
     * Not final because resetTag() changes it; equals() and hashCode() follow the current tag.
     */
    private byte tag;

    private final byte[] contents;

    /** The stream handed out by <code>getData()</code>, made on first use. */
    private DerInputStream data;

    /** Creates a value from its tag and contents, which it keeps as given. */
    public DerValue(byte tag, byte[] contents) {
        // Every reader below uses contents.length, so null is refused here rather than failing
        // later.
        if (contents == null) {
            throw new NullPointerException("DER contents are null");
        }
        this.tag = tag;
        // Kept without a copy, so later changes by the caller show through this value.
        this.contents = contents;
    }

    /**
     * Decodes a value from its complete encoding.
     *
     * @exception IOException if <code>encoding</code> is not exactly one DER
     *            value
     */
    public DerValue(byte[] encoding) throws IOException {
        DerInputStream in = new DerInputStream(encoding);
        DerValue value = in.getDerValue();
        // Trailing bytes are refused, so the array must hold exactly one encoding.
        if (in.available() != 0) {
            throw new IOException(in.available() + " bytes follow the DER value");
        }
        // Only the tag and contents are taken; the stream from getData() starts out unmade.
        this.tag = value.tag;
        this.contents = value.contents;
    }

    /**
     * Reads one value from <code>in</code>, leaving the bytes after it unread.
     *
     * @exception IOException if the stream ends early or the bytes read are
     *            not a DER value
     */
    public DerValue(InputStream in) throws IOException {
        int t = in.read();
        if (t < 0) {
            throw new EOFException("no DER value left to read");
        }
        // Low five bits all set is the high-tag-number form, whose number runs on into the
        // following bytes.
        if ((t & 0x1F) == 0x1F) {
            throw new IOException("multi-byte tags are not supported");
        }
        int first = in.read();
        if (first < 0) {
            throw new EOFException("DER value has no length");
        }
        int length;
        // Short form: a first byte below 0x80 is the length itself, so 0x05 means 5 contents
        // bytes.
        if (first < 0x80) {
            length = first;
        } else {
            int count = first & 0x7F;
            checkLengthCount(count);
            byte[] lengthBytes = new byte[count];
            for (int i = 0; i < count; i++) {
                int b = in.read();
                if (b < 0) {
                    throw new EOFException("DER length is cut short");
                }
                lengthBytes[i] = (byte) b;
            }
            // E.g. 82 01 00 gives 256; checkLengthCount has already refused counts of 0 and above
            // 4.
            length = decodeLongLength(lengthBytes, 0, count);
        }
        // A shorter array than asked for means the stream ended inside the contents.
        byte[] read = in.readNBytes(length);
        if (read.length != length) {
            throw new EOFException("DER value of " + length + " bytes is cut short");
        }
        this.tag = (byte) t;
        this.contents = read;
    }

    /**
     * Returns the length held in the <code>count</code> bytes of a long-form
     * length starting at <code>buf[at]</code>.
     *
     * @exception IOException if the length is indefinite, too long, not in
     *            its shortest form or too large for an array
     */
    static int decodeLongLength(byte[] buf, int at, int count) throws IOException {
        checkLengthCount(count);
        // DER wants the shortest length, so a leading 0x00 byte is refused, e.g. 82 00 90.
        if (buf[at] == 0) {
            throw new IOException("DER length has a leading zero byte");
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            length = (length << 8) | (buf[at + i] & 0xFF);
        }
        // With four bytes and the top bit set, e.g. 80 00 00 00, the shifts overflow to a negative
        // int.
        if (length < 0) {
            throw new IOException("DER length is too large");
        }
        // Values up to 127 must use one short-form byte, so 81 05 is refused.
        if (length < 0x80) {
            throw new IOException("DER length " + length + " must use the short form");
        }
        return length;
    }

    /**
     * Checks the number of bytes that a long-form length says it takes.
     *
     * @exception IOException if the length is indefinite or too long
     */
    static void checkLengthCount(int count) throws IOException {
        // 0x80 as the first length byte means an indefinite length, which BER has and DER forbids.
        if (count == 0) {
            throw new IOException("indefinite length is not allowed in DER");
        }
        if (count > MAX_LENGTH_BYTES) {
            throw new IOException("DER length of " + count + " bytes is too long");
        }
    }

    /** Returns the tag, identifier octet included class and form bits. */
    public byte getTag() {
        return tag;
    }

    /**
     * Gives this value another tag: reads an IMPLICIT tagged value as the
     * type it stands for.
     */
    public void resetTag(byte tag) {
        this.tag = tag;
        // The shared stream is dropped, so the next getData() starts again at the first contents
        // byte.
        this.data = null;
    }

    /** Returns the number of contents octets. */
    public int length() {
        return contents.length;
    }

    /** Tells whether the tag marks a constructed encoding. */
    public boolean isConstructed() {
        return (tag & CONSTRUCTED) != 0;
    }

    /** Tells whether the tag is context-specific, as [n] is. */
    public boolean isContextSpecific() {
        // Class is the top two bits; the mask keeps the sign extension of the byte out of the
        // compare (10xxxxxx).
        return (tag & 0xC0) == (TAG_CONTEXT & 0xFF);
    }

    /** Tells whether the tag is the context-specific [<code>number</code>]. */
    public boolean isContextSpecific(byte number) {
        // Only the number bits are compared, so primitive and constructed [n] both match.
        return isContextSpecific() && (tag & 0x1F) == number;
    }

    /**
     * Returns the tag of the given class, form and number (below 31),
     * e.g. <code>createTag(TAG_CONTEXT, true, (byte) 0)</code> for an
     * explicit [0].
     */
    public static byte createTag(byte tagClass, boolean constructed, byte number) {
        // Number 31 (0x1F) marks the multi-byte form, so only 0 to 30 fit one byte.
        if (number < 0 || number >= 0x1F) {
            throw new IllegalArgumentException("tag number " + number + " needs more than one byte");
        }
        // E.g. TAG_CONTEXT, constructed, 0 gives 0x80 | 0x20 | 0 = 0xA0.
        return (byte) ((tagClass & 0xC0) | (constructed ? CONSTRUCTED : 0) | number);
    }

    /**
     * Returns the stream of this value's contents. Every call returns the
     * same stream, so what one caller reads another does not read again;
     * <code>reset()</code> returns it to the start.
     */
    public DerInputStream getData() {
        // Made once and shared, so reads through it move one position for every caller.
        if (data == null) {
            data = new DerInputStream(contents);
        }
        return data;
    }

    /**
     * Returns a new stream over the values held in this constructed value
     * (a SEQUENCE, SET or constructed tagged value).
     *
     * @exception IOException if this value is primitive
     */
    public DerInputStream toDerInputStream() throws IOException {
        if (!isConstructed()) {
            throw new IOException("tag 0x" + Integer.toHexString(tag & 0xFF)
                + " is not a constructed value");
        }
        // A fresh stream each call, apart from the one getData() shares.
        return new DerInputStream(contents);
    }

    /** Writes the encoding of this value to <code>out</code>. */
    public void encode(DerOutputStream out) throws IOException {
        out.write(tag, contents);
    }

    /** Returns the complete encoding: tag, length and contents. */
    public byte[] toByteArray() throws IOException {
        // 6 leaves room for the tag byte plus a length of at most 1 + MAX_LENGTH_BYTES bytes.
        DerOutputStream out = new DerOutputStream(contents.length + 6);
        encode(out);
        return out.toByteArray();
    }

    /**
     * Returns the characters of a PrintableString.
     *
     * @exception IOException if this is not a PrintableString or holds a
     *            character outside its set
     */
    public String getPrintableString() throws IOException {
        checkTag(tag_PrintableString, "PrintableString");
        for (byte b : contents) {
            // Masked with 0xFF, bytes 0x80 to 0xFF become chars outside the set and fail here.
            if (!isPrintableStringChar((char) (b & 0xFF))) {
                throw new IOException("PrintableString holds the byte 0x"
                    + Integer.toHexString(b & 0xFF));
            }
        }
        return new String(contents, StandardCharsets.US_ASCII);
    }

    /**
     * Returns the characters of a UTF8String.
     *
     * @exception IOException if this is not a UTF8String or its bytes are
     *            not valid UTF-8
     */
    public String getUTF8String() throws IOException {
        checkTag(tag_UTF8String, "UTF8String");
        return decodeStrictly(StandardCharsets.UTF_8);
    }

    /**
     * Returns the characters of an IA5String.
     *
     * @exception IOException if this is not an IA5String or holds a byte
     *            above 0x7F
     */
    public String getIA5String() throws IOException {
        checkTag(tag_IA5String, "IA5String");
        // The strict decoder treats bytes above 0x7F as malformed input, so they throw instead of
        // being replaced.
        return decodeStrictly(StandardCharsets.US_ASCII);
    }

    /**
     * Returns the characters of a BMPString.
     *
     * @exception IOException if this is not a BMPString or has an odd number
     *            of bytes
     */
    public String getBMPString() throws IOException {
        checkTag(tag_BMPString, "BMPString");
        if (contents.length % 2 != 0) {
            throw new IOException("BMPString has an odd number of bytes");
        }
        // This String constructor replaces bad sequences such as unpaired surrogates instead of
        // throwing.
        return new String(contents, StandardCharsets.UTF_16BE);
    }

    /**
     * Returns the characters of any of the ASN.1 string types: UTF8String,
     * NumericString, PrintableString, TeletexString (read as ISO 8859-1),
     * IA5String, VisibleString, GeneralString, UniversalString and
     * BMPString.
     *
     * @exception IOException if this is not a string or its bytes do not
     *            fit its type
     */
    public String getAsString() throws IOException {
        switch (tag) {
            case tag_UTF8String:
                return getUTF8String();
            case tag_PrintableString:
                return getPrintableString();
            case tag_IA5String:
                return getIA5String();
            case tag_BMPString:
                return getBMPString();
            case tag_NumericString:
                for (byte b : contents) {
                    // Bytes are signed, so any byte above 0x7F is negative and fails the '0'
                    // bound.
                    if (b != ' ' && (b < '0' || b > '9')) {
                        throw new IOException("NumericString holds the byte 0x"
                            + Integer.toHexString(b & 0xFF));
                    }
                }
                return new String(contents, StandardCharsets.US_ASCII);
            case tag_VisibleString:
                for (byte b : contents) {
                    // Bytes above 0x7F are negative and fail the 0x20 bound, so only 0x20 to 0x7E
                    // pass.
                    if (b < 0x20 || b > 0x7E) {
                        throw new IOException("VisibleString holds the byte 0x"
                            + Integer.toHexString(b & 0xFF));
                    }
                }
                return new String(contents, StandardCharsets.US_ASCII);
            case tag_T61String:
            case tag_GeneralString:
                // ISO 8859-1 maps every byte to one char, so these two types never fail.
                return new String(contents, StandardCharsets.ISO_8859_1);
            case tag_UniversalString:
                // UTF-32BE takes four bytes per character; the count is checked before decoding.
                if (contents.length % 4 != 0) {
                    throw new IOException("UniversalString length is not a multiple of 4");
                }
                return decodeStrictly(Charset.forName("UTF-32BE"));
            default:
                throw new IOException("tag 0x" + Integer.toHexString(tag & 0xFF)
                    + " is not a string type");
        }
    }

    /**
     * Returns a copy of the bytes of an OCTET STRING.
     *
     * @exception IOException if this is not an OCTET STRING
     */
    public byte[] getOctetString() throws IOException {
        checkTag(tag_OctetString, "OCTET STRING");
        // A copy, so the caller cannot change this value's bytes.
        return contents.clone();
    }

    /**
     * Returns the value of an INTEGER.
     *
     * @exception IOException if this is not an INTEGER, or its contents are
     *            empty or not in the shortest form
     */
    public BigInteger getInteger() throws IOException {
        checkTag(tag_Integer, "INTEGER");
        return twosComplement("INTEGER");
    }

    /**
     * Returns the value of a BOOLEAN.
     *
     * @exception IOException if this is not a BOOLEAN of one byte, 0x00 or
     *            0xFF
     */
    public boolean getBoolean() throws IOException {
        checkTag(tag_Boolean, "BOOLEAN");
        if (contents.length != 1) {
            throw new IOException("BOOLEAN of " + contents.length + " bytes");
        }
        if (contents[0] == 0) {
            return false;
        }
        if (contents[0] == (byte) 0xFF) {
            return true;
        }
        throw new IOException("BOOLEAN must be 0x00 or 0xFF in DER");
    }

    /**
     * Returns the object identifier of an OBJECT IDENTIFIER.
     *
     * @exception IOException if this is not a valid OBJECT IDENTIFIER
     */
    public ObjectIdentifier getOID() throws IOException {
        checkTag(tag_ObjectId, "OBJECT IDENTIFIER");
        // fromContents keeps the array it is given, so it gets a copy.
        return ObjectIdentifier.fromContents(contents.clone());
    }

    /**
     * Returns the bytes of a BIT STRING whose length is a whole number of
     * bytes, as a key or a signature is.
     *
     * @exception IOException if this is not a BIT STRING, or it has unused
     *            bits
     */
    public byte[] getBitString() throws IOException {
        checkTag(tag_BitString, "BIT STRING");
        int unused = checkBitString();
        if (unused != 0) {
            throw new IOException("BIT STRING has " + unused + " unused bits");
        }
        // The first contents byte is the unused-bits count, not data.
        return Arrays.copyOfRange(contents, 1, contents.length);
    }

    /**
     * Returns the bits of a BIT STRING of any length, the first (most
     * significant) bit of the first byte at index 0.
     *
     * @exception IOException if this is not a valid BIT STRING
     */
    public boolean[] getUnalignedBitString() throws IOException {
        checkTag(tag_BitString, "BIT STRING");
        int unused = checkBitString();
        // E.g. contents 06 C0: one data byte, 6 unused bits, so 8 - 6 = 2 bits, both true.
        boolean[] bits = new boolean[(contents.length - 1) * 8 - unused];
        for (int i = 0; i < bits.length; i++) {
            // Byte 1 + i/8 holds bit i, counted from the high end: bit 0 is the 0x80 bit.
            bits[i] = (contents[1 + i / 8] & (0x80 >>> (i % 8))) != 0;
        }
        return bits;
    }

    /**
     * Returns the time of a UTCTime: YYMMDDHHMM, seconds if present, then Z
     * or an offset. Years 50 to 99 are 1950 to 1999, others 2000 to 2049.
     *
     * @exception IOException if this is not a valid UTCTime
     */
    public Date getUTCTime() throws IOException {
        checkTag(tag_UtcTime, "UTCTime");
        return parseTime(false);
    }

    /**
     * Returns the time of a GeneralizedTime: YYYYMMDDHH, then minutes,
     * seconds and a fraction of a second where present, then Z or an
     * offset.
     *
     * @exception IOException if this is not a valid GeneralizedTime
     */
    public Date getGeneralizedTime() throws IOException {
        checkTag(tag_GeneralizedTime, "GeneralizedTime");
        return parseTime(true);
    }

    /**
     * Returns the time of a UTCTime or a GeneralizedTime, the two choices
     * of an X.509 Time.
     *
     * @exception IOException if this is neither, or not valid
     */
    public Date getTime() throws IOException {
        if (tag == tag_UtcTime) {
            return getUTCTime();
        }
        // Any other tag goes here, and its tag check throws the mismatch.
        return getGeneralizedTime();
    }

    /** Two values are equal when their tags and contents are. */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DerValue)) {
            return false;
        }
        DerValue that = (DerValue) other;
        return tag == that.tag && Arrays.equals(contents, that.contents);
    }

    public int hashCode() {
        // Built from the same fields as equals(), so equal values hash alike.
        return 31 * tag + Arrays.hashCode(contents);
    }

    /** Returns the tag and the length of the contents, for reading. */
    public String toString() {
        return "DER value, tag 0x" + Integer.toHexString(tag & 0xFF) + ", "
            + contents.length + " contents bytes";
    }

    /** Tells whether <code>c</code> belongs to the PrintableString set. */
    static boolean isPrintableStringChar(char c) {
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
            return true;
        }
        return " '()+,-./:=?".indexOf(c) >= 0;
    }

    private void checkTag(byte expected, String name) throws IOException {
        if (tag != expected) {
            throw new IOException("expected " + name + " (tag 0x"
                + Integer.toHexString(expected & 0xFF) + "), found tag 0x"
                + Integer.toHexString(tag & 0xFF));
        }
    }

    /** Reads the contents as a two's complement number in its shortest form. */
    private BigInteger twosComplement(String name) throws IOException {
        if (contents.length == 0) {
            throw new IOException(name + " has no contents");
        }
        if (contents.length > 1) {
            int first = contents[0];
            int signOfNext = contents[1] & 0x80;
            // A leading 00 is needed only before a byte with its top bit set (128 = 00 80), and FF
            // only before one without it (-129 = FF 7F); so 00 7F and FF 80 are refused.
            if ((first == 0 && signOfNext == 0) || (first == -1 && signOfNext != 0)) {
                throw new IOException(name + " is not in its shortest form");
            }
        }
        return new BigInteger(contents);
    }

    /** Checks the unused-bits octet of a BIT STRING and returns it. */
    private int checkBitString() throws IOException {
        if (contents.length == 0) {
            throw new IOException("BIT STRING has no contents");
        }
        // Signed, so a first byte of 0x80 or above is negative and caught below.
        int unused = contents[0];
        if (unused < 0 || unused > 7) {
            throw new IOException("BIT STRING has an unused-bits count of " + unused);
        }
        // With no data bytes there are no bits, so the count must be 0.
        if (contents.length == 1 && unused != 0) {
            throw new IOException("empty BIT STRING has unused bits");
        }
        // The mask covers the low unused bits, e.g. 3 unused gives 0x07.
        if (unused != 0 && (contents[contents.length - 1] & ((1 << unused) - 1)) != 0) {
            throw new IOException("unused bits of a BIT STRING must be zero in DER");
        }
        return unused;
    }

    private String decodeStrictly(Charset charset) throws IOException {
        try {
            // REPORT makes bad bytes throw; the default would replace them quietly.
            return charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(java.nio.ByteBuffer.wrap(contents))
                .toString();
        } catch (CharacterCodingException e) {
            throw new IOException("string bytes are not valid " + charset.name(), e);
        }
    }

    /** Parses the digits of a UTCTime or GeneralizedTime. */
    private Date parseTime(boolean generalized) throws IOException {
        // One char per byte, so positions match byte offsets and non-ASCII bytes just fail the
        // digit checks.
        String s = new String(contents, StandardCharsets.ISO_8859_1);
        String type = generalized ? "GeneralizedTime" : "UTCTime";
        int at = 0;
        int year;
        if (generalized) {
            year = digits(s, at, 4, type);
            at += 4;
        } else {
            year = digits(s, at, 2, type);
            // Pivot: "49" gives 2049 and "50" gives 1950.
            year += year >= 50 ? 1900 : 2000;
            at += 2;
        }
        int month = digits(s, at, 2, type);
        int day = digits(s, at + 2, 2, type);
        int hour = digits(s, at + 4, 2, type);
        at += 6;
        int minute = 0;
        int second = 0;
        int nanos = 0;
        // Minutes may be left out only in GeneralizedTime; seconds may be left out in both.
        if (at < s.length() && isDigit(s.charAt(at))) {
            minute = digits(s, at, 2, type);
            at += 2;
        } else if (!generalized) {
            throw new IOException(type + " has no minutes: " + s);
        }
        if (at < s.length() && isDigit(s.charAt(at))) {
            second = digits(s, at, 2, type);
            at += 2;
        }
        // Both '.' and ',' are taken as the decimal sign.
        if (generalized && at < s.length() && (s.charAt(at) == '.' || s.charAt(at) == ',')) {
            int start = ++at;
            while (at < s.length() && isDigit(s.charAt(at))) {
                at++;
            }
            if (at == start) {
                throw new IOException(type + " has an empty fraction: " + s);
            }
            // Padded or cut to nine digits of nanoseconds: ".5" gives 500000000, and digits past
            // the ninth are dropped.
            String fraction = (s.substring(start, at) + "000000000").substring(0, 9);
            nanos = Integer.parseInt(fraction);
        }
        int offsetSeconds;
        if (at < s.length() && s.charAt(at) == 'Z') {
            offsetSeconds = 0;
            at++;
        } else if (at < s.length() && (s.charAt(at) == '+' || s.charAt(at) == '-')) {
            int sign = s.charAt(at) == '+' ? 1 : -1;
            // digits() throws if the four offset digits are not all there.
            int offsetHours = digits(s, at + 1, 2, type);
            int offsetMinutes = digits(s, at + 3, 2, type);
            // Offsets beyond ±18 hours pass this check but fail in ZoneOffset inside the try
            // below.
            if (offsetHours > 23 || offsetMinutes > 59) {
                throw new IOException(type + " has a bad offset: " + s);
            }
            // E.g. "+0530" gives 5 * 3600 + 30 * 60 = 19800 seconds.
            offsetSeconds = sign * (offsetHours * 3600 + offsetMinutes * 60);
            at += 5;
        } else {
            throw new IOException(type + " has no time zone: " + s);
        }
        // Nothing may follow the zone.
        if (at != s.length()) {
            throw new IOException(type + " has trailing characters: " + s);
        }
        try {
            // Out-of-range fields such as month 13, hour 24 or second 60 throw DateTimeException
            // here, which is rethrown as IOException.
            LocalDateTime local = LocalDateTime.of(year, month, day, hour, minute, second, nanos);
            return Date.from(local.toInstant(ZoneOffset.ofTotalSeconds(offsetSeconds)));
        } catch (DateTimeException e) {
            throw new IOException(type + " is not a valid time: " + s, e);
        }
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static int digits(String s, int at, int count, String type) throws IOException {
        // Bounds are checked first, so charAt never runs past the end; at most four digits, so the
        // int cannot overflow.
        if (at + count > s.length()) {
            throw new IOException(type + " is cut short: " + s);
        }
        int value = 0;
        for (int i = at; i < at + count; i++) {
            char c = s.charAt(i);
            if (!isDigit(c)) {
                throw new IOException(type + " has '" + c + "' where a digit belongs: " + s);
            }
            value = value * 10 + (c - '0');
        }
        return value;
    }
}

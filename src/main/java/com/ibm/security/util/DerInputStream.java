package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads DER (ASN.1 distinguished encoding) values one after another from a
 * byte array. Only definite lengths in their shortest form and tags of one
 * byte are accepted; a value that cannot be read is not consumed.
 */
public class DerInputStream {

    private final byte[] buf;

    private int pos;

    private final int end;

    /** The position that <code>reset()</code> returns to. */
    private final int begin;

    /** Creates a stream that reads the DER values held in <code>data</code>. */
    public DerInputStream(byte[] data) {
        this(data, 0, data.length);
    }

    /**
     * Creates a stream that reads the DER values held in the
     * <code>length</code> bytes of <code>data</code> from
     * <code>offset</code> on.
     */
    public DerInputStream(byte[] data, int offset, int length) {
        // Written as a difference so that offset + length cannot overflow, e.g. offset 10 and
        // length Integer.MAX_VALUE.
        if (offset < 0 || length < 0 || length > data.length - offset) {
            throw new IndexOutOfBoundsException("offset " + offset + ", length " + length
                + " do not fit an array of " + data.length + " bytes");
        }
        this.buf = data;
        this.pos = offset;
        this.end = offset + length;
        this.begin = offset;
    }

    /** Returns the number of bytes not read yet. */
    public int available() {
        return end - pos;
    }

    /** Returns to the start. */
    public void reset() {
        pos = begin;
    }

    /**
     * Returns the tag of the next value without reading it.
     *
     * @exception IOException if no byte is left
     */
    public int peekByte() throws IOException {
        if (pos >= end) {
            throw new IOException("no DER value left to read");
        }
        return buf[pos] & 0xFF;
    }

    /**
     * Reads the next value, whatever its tag.
     *
     * @exception IOException if the bytes left are not a DER value
     */
    public DerValue getDerValue() throws IOException {
        // at moves ahead locally; pos changes only once the whole value has been read, so a
        // failure consumes nothing.
        int at = pos;
        if (at >= end) {
            throw new IOException("no DER value left to read");
        }
        byte tag = buf[at++];
        // Low five bits all set mark the multi-byte tag form.
        if ((tag & 0x1F) == 0x1F) {
            throw new IOException("multi-byte tags are not supported");
        }
        if (at >= end) {
            throw new IOException("DER value has no length");
        }
        int first = buf[at++] & 0xFF;
        int length;
        // Short form: the byte is the length itself, e.g. 0x05 means 5 bytes.
        if (first < 0x80) {
            length = first;
        } else {
            // Long form: the low bits count the length bytes that follow, e.g. 0x82 means two.
            int count = first & 0x7F;
            DerValue.checkLengthCount(count);
            if (end - at < count) {
                throw new IOException("DER length is cut short");
            }
            length = DerValue.decodeLongLength(buf, at, count);
            at += count;
        }
        // This compares what is left rather than adding to at, so a large length cannot overflow
        // the check.
        if (end - at < length) {
            throw new IOException("DER value of " + length + " bytes is cut short");
        }
        // The contents are copied, so the DerValue does not share buf.
        byte[] contents = new byte[length];
        System.arraycopy(buf, at, contents, 0, length);
        pos = at + length;
        return new DerValue(tag, contents);
    }

    /**
     * Reads the bytes of an OCTET STRING.
     *
     * @exception IOException if the next value is not an OCTET STRING
     */
    public byte[] getOctetString() throws IOException {
        int start = pos;
        try {
            return getDerValue().getOctetString();
        } catch (IOException e) {
            // The value itself was read, and only its conversion failed; pos is restored so the
            // failed read consumes nothing.
            pos = start;
            throw e;
        }
    }

    /**
     * Reads the value of an INTEGER.
     *
     * @exception IOException if the next value is not a valid INTEGER
     */
    public BigInteger getInteger() throws IOException {
        int start = pos;
        try {
            return getDerValue().getInteger();
        } catch (IOException e) {
            pos = start;
            throw e;
        }
    }

    /**
     * Reads the bytes of a BIT STRING that has no unused bits.
     *
     * @exception IOException if the next value is not such a BIT STRING
     */
    public byte[] getBitString() throws IOException {
        int start = pos;
        try {
            return getDerValue().getBitString();
        } catch (IOException e) {
            pos = start;
            throw e;
        }
    }

    /**
     * Reads an OBJECT IDENTIFIER.
     *
     * @exception IOException if the next value is not a valid OBJECT
     *            IDENTIFIER
     */
    public ObjectIdentifier getOID() throws IOException {
        int start = pos;
        try {
            return getDerValue().getOID();
        } catch (IOException e) {
            pos = start;
            throw e;
        }
    }

    /**
     * Reads a SEQUENCE and returns the values it holds. However many there
     * are, all are returned: <code>expectedCount</code> only sizes the
     * list, and a caller that needs a given number checks the length.
     *
     * @exception IOException if the next value is not a SEQUENCE of DER
     *            values
     */
    public DerValue[] getSequence(int expectedCount) throws IOException {
        return getConstructed(DerValue.tag_Sequence, "SEQUENCE", expectedCount);
    }

    /**
     * Reads a SET and returns the values it holds, in the order written.
     * As with <code>getSequence</code>, <code>expectedCount</code> only sizes
     * the list.
     *
     * @exception IOException if the next value is not a SET of DER values
     */
    public DerValue[] getSet(int expectedCount) throws IOException {
        return getConstructed(DerValue.tag_Set, "SET", expectedCount);
    }

    private DerValue[] getConstructed(byte tag, String name, int expectedCount)
            throws IOException {
        int start = pos;
        try {
            DerValue value = getDerValue();
            if (value.getTag() != tag) {
                throw new IOException("expected " + name + ", found " + value);
            }
            DerInputStream elements = value.toDerInputStream();
            // Math.max keeps a negative count from making the ArrayList constructor throw.
            List<DerValue> list = new ArrayList<>(Math.max(expectedCount, 0));
            // One bad element fails the whole read, and pos is then restored below.
            while (elements.available() > 0) {
                list.add(elements.getDerValue());
            }
            return list.toArray(new DerValue[0]);
        } catch (IOException e) {
            pos = start;
            throw e;
        }
    }
}

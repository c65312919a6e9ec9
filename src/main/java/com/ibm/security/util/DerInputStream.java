package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Reads DER (ASN.1 distinguished encoding) values one after another from a
 * byte array. Only definite lengths in their shortest form and tags of one
 * byte are accepted; a value that cannot be read is not consumed.
 */
public class DerInputStream {

    /** The largest number of bytes a long-form length may take. */
    private static final int MAX_LENGTH_BYTES = 4;

    private final byte[] buf;

    private int pos;

    private final int end;

    /** Creates a stream that reads the DER values held in <code>data</code>. */
    public DerInputStream(byte[] data) {
        this.buf = data;
        this.pos = 0;
        this.end = data.length;
    }

    /** Returns the number of bytes not read yet. */
    public int available() {
        return end - pos;
    }

    /**
     * Reads the next value, whatever its tag.
     *
     * @exception IOException if the bytes left are not a DER value
     */
    public DerValue getDerValue() throws IOException {
        int at = pos;
        if (at >= end) {
            throw new IOException("no DER value left to read");
        }
        byte tag = buf[at++];
        if ((tag & 0x1F) == 0x1F) {
            throw new IOException("multi-byte tags are not supported");
        }
        if (at >= end) {
            throw new IOException("DER value has no length");
        }
        int first = buf[at++] & 0xFF;
        int length;
        if (first < 0x80) {
            length = first;
        } else {
            int count = first & 0x7F;
            if (count == 0) {
                throw new IOException("indefinite length is not allowed in DER");
            }
            if (count > MAX_LENGTH_BYTES) {
                throw new IOException("DER length of " + count + " bytes is too long");
            }
            if (end - at < count) {
                throw new IOException("DER length is cut short");
            }
            if (buf[at] == 0) {
                throw new IOException("DER length has a leading zero byte");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (buf[at++] & 0xFF);
            }
            if (length < 0) {
                throw new IOException("DER length is too large");
            }
            if (length < 0x80) {
                throw new IOException("DER length " + length + " must use the short form");
            }
        }
        if (end - at < length) {
            throw new IOException("DER value of " + length + " bytes is cut short");
        }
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
        int mark = pos;
        try {
            return getDerValue().getOctetString();
        } catch (IOException e) {
            pos = mark;
            throw e;
        }
    }

    /**
     * Reads the value of an INTEGER.
     *
     * @exception IOException if the next value is not a valid INTEGER
     */
    public BigInteger getInteger() throws IOException {
        int mark = pos;
        try {
            return getDerValue().getInteger();
        } catch (IOException e) {
            pos = mark;
            throw e;
        }
    }
}

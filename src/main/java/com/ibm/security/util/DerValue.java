package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * One DER (ASN.1 distinguished encoding) value: its tag and the contents
 * octets that follow its length.
 */
public class DerValue {

    /** Tag of an INTEGER. */
    public static final byte tag_Integer = 0x02;

    /** Tag of an OCTET STRING. */
    public static final byte tag_OctetString = 0x04;

    /** Tag of a PrintableString. */
    public static final byte tag_PrintableString = 0x13;

    private final byte tag;

    private final byte[] contents;

    /** Creates a value from its tag and contents, which it keeps as given. */
    DerValue(byte tag, byte[] contents) {
        this.tag = tag;
        this.contents = contents;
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
            if (!isPrintableStringChar((char) (b & 0xFF))) {
                throw new IOException("PrintableString holds the byte 0x"
                    + Integer.toHexString(b & 0xFF));
            }
        }
        return new String(contents, StandardCharsets.US_ASCII);
    }

    /**
     * Returns a copy of the bytes of an OCTET STRING.
     *
     * @exception IOException if this is not an OCTET STRING
     */
    byte[] getOctetString() throws IOException {
        checkTag(tag_OctetString, "OCTET STRING");
        return contents.clone();
    }

    /**
     * Returns the value of an INTEGER.
     *
     * @exception IOException if this is not an INTEGER, or its contents are
     *            empty or not in the shortest form
     */
    BigInteger getInteger() throws IOException {
        checkTag(tag_Integer, "INTEGER");
        if (contents.length == 0) {
            throw new IOException("INTEGER has no contents");
        }
        if (contents.length > 1) {
            int first = contents[0];
            int signOfNext = contents[1] & 0x80;
            if ((first == 0 && signOfNext == 0) || (first == -1 && signOfNext != 0)) {
                throw new IOException("INTEGER is not in its shortest form");
            }
        }
        return new BigInteger(contents);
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
}

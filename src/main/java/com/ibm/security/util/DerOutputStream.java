package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Writes DER (ASN.1 distinguished encoding) values one after another;
 * <code>toByteArray()</code> returns the encoding written so far.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    /** Creates an empty stream. */
    public DerOutputStream() {
        super();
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
        putValue(DerValue.tag_Integer, i.toByteArray());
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
        putValue(DerValue.tag_PrintableString, s.getBytes(StandardCharsets.US_ASCII));
    }

    /** Writes a tag, the length of <code>contents</code>, then the contents. */
    private void putValue(byte tag, byte[] contents) {
        write(tag);
        putLength(contents.length);
        write(contents, 0, contents.length);
    }

    /** Writes a definite length in its shortest form. */
    private void putLength(int length) {
        if (length < 0x80) {
            write(length);
            return;
        }
        int count = 0;
        for (int rest = length; rest != 0; rest >>>= 8) {
            count++;
        }
        write(0x80 | count);
        for (int shift = 8 * (count - 1); shift >= 0; shift -= 8) {
            write(length >>> shift);
        }
    }
}

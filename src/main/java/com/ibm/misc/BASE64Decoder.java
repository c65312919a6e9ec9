package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

/**
 * Decodes base 64 text (RFC 4648, the alphabet of PEM blocks) such as the
 * body of a PEM block. Line breaks and other white space between the
 * characters are skipped; the '=' padding may be left out.
 */
public class BASE64Decoder {

    /**
     * Returns the bytes that <code>text</code> encodes.
     *
     * @exception IOException if, white space aside, <code>text</code> holds a
     *            character outside the base 64 alphabet, misplaced padding or
     *            a final group of a single character
     */
    public byte[] decodeBuffer(String text) throws IOException {
        // The basic decoder of java.util.Base64 rejects line breaks and any other character
        // outside the alphabet, so white space is removed first.
        StringBuilder compact = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c)) {
                compact.append(c);
            }
        }
        try {
            return Base64.getDecoder().decode(compact.toString());
        } catch (IllegalArgumentException e) {
            // The decoder reports bad input as IllegalArgumentException. It becomes the declared
            // IOException, with the original kept as the cause.
            throw new IOException("not valid base 64: " + e.getMessage(), e);
        }
    }
}

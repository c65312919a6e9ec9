package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * An ASN.1 OBJECT IDENTIFIER, such as 1.2.840.113549.1.1.1. It keeps the
 * contents octets of its DER encoding; two identifiers are equal when
 * their components are. Arcs of any size are accepted.
 */
public final class ObjectIdentifier {

    private static final BigInteger FORTY = BigInteger.valueOf(40);

    private static final BigInteger EIGHTY = BigInteger.valueOf(80);

    /** The contents octets of the DER encoding. */
    private final byte[] contents;

    /** The dotted decimal form. */
    private final String dotted;

    /**
     * Creates an identifier from its dotted decimal form.
     *
     * @exception IOException if <code>oid</code> is not at least two
     *            non-negative decimal components separated by dots, or its
     *            first two components are out of range
     */
    public ObjectIdentifier(String oid) throws IOException {
        // The -1 limit keeps trailing empty parts, so "1.2." is refused instead of read as "1.2";
        // an empty string gives one empty part.
        String[] parts = oid.split("\\.", -1);
        BigInteger[] components = new BigInteger[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.isEmpty()) {
                throw new IOException("object identifier '" + oid + "' has an empty component");
            }
            for (int j = 0; j < part.length(); j++) {
                if (part.charAt(j) < '0' || part.charAt(j) > '9') {
                    throw new IOException("object identifier '" + oid
                        + "' has a component that is not a decimal number");
                }
            }
            // Leading zeros are refused so each identifier has one dotted spelling: "1.02" fails.
            if (part.length() > 1 && part.charAt(0) == '0') {
                throw new IOException("object identifier '" + oid
                    + "' has a component with a leading zero");
            }
            // BigInteger, so arcs of any size are accepted.
            components[i] = new BigInteger(part);
        }
        this.contents = encode(components);
        this.dotted = toDotted(components);
    }

    /**
     * Creates an identifier from its components.
     *
     * @exception IOException if there are fewer than two components, one is
     *            negative, or the first two are out of range
     */
    public ObjectIdentifier(int[] components) throws IOException {
        BigInteger[] values = new BigInteger[components.length];
        for (int i = 0; i < components.length; i++) {
            if (components[i] < 0) {
                throw new IOException("object identifier component " + components[i]
                    + " is negative");
            }
            values[i] = BigInteger.valueOf(components[i]);
        }
        this.contents = encode(values);
        this.dotted = toDotted(values);
    }

    /**
     * Keeps both as given; callers pass a matching pair.
     */
    private ObjectIdentifier(byte[] contents, String dotted) {
        this.contents = contents;
        this.dotted = dotted;
    }

    /**
     * Returns the identifier of the dotted decimal form <code>oid</code>,
     * for constants known to be valid.
     *
     * @exception IllegalArgumentException if <code>oid</code> is not valid
     */
    public static ObjectIdentifier of(String oid) {
        try {
            return new ObjectIdentifier(oid);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Returns the identifier whose DER contents octets are
     * <code>contents</code>, which it keeps.
     *
     * @exception IOException if they are empty, not in the shortest form or
     *            end within a component
     */
    static ObjectIdentifier fromContents(byte[] contents) throws IOException {
        if (contents.length == 0) {
            throw new IOException("OBJECT IDENTIFIER has no contents");
        }
        // A last byte with bit 8 set would leave the final component unfinished.
        if ((contents[contents.length - 1] & 0x80) != 0) {
            throw new IOException("OBJECT IDENTIFIER ends within a component");
        }
        StringBuilder out = new StringBuilder();
        BigInteger value = BigInteger.ZERO;
        boolean first = true;
        boolean startOfComponent = true;
        for (byte b : contents) {
            // 0x80 at the start of a component is a leading zero group, which is not the shortest
            // form.
            if (startOfComponent && b == (byte) 0x80) {
                throw new IOException("OBJECT IDENTIFIER component is not in its shortest form");
            }
            value = value.shiftLeft(7).or(BigInteger.valueOf(b & 0x7F));
            startOfComponent = (b & 0x80) == 0;
            if (startOfComponent) {
                if (first) {
                    // The first number packs the first two arcs as X * 40 + Y: 42 (0x2A) gives
                    // "1.2", and 180 gives "2.100".
                    if (value.compareTo(FORTY) < 0) {
                        out.append("0.").append(value);
                    } else if (value.compareTo(EIGHTY) < 0) {
                        out.append("1.").append(value.subtract(FORTY));
                    } else {
                        out.append("2.").append(value.subtract(EIGHTY));
                    }
                    first = false;
                } else {
                    out.append('.').append(value);
                }
                value = BigInteger.ZERO;
            }
        }
        // Shortest groups and no leading zeros give one encoding for each component list, so
        // equals() can compare contents.
        return new ObjectIdentifier(contents, out.toString());
    }

    /** Returns the DER contents octets; callers must not change them. */
    byte[] contents() {
        // Not copied, so a change by the caller would alter this identifier and its hash.
        return contents;
    }

    /** Returns the dotted decimal form, e.g. "1.2.840.113549.1.1.1". */
    public String toString() {
        return dotted;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other instanceof ObjectIdentifier
            && Arrays.equals(contents, ((ObjectIdentifier) other).contents);
    }

    public int hashCode() {
        return Arrays.hashCode(contents);
    }

    /** Returns the contents octets of the components, checking them first. */
    private static byte[] encode(BigInteger[] components) throws IOException {
        if (components.length < 2) {
            throw new IOException("an object identifier needs at least two components, not "
                + components.length);
        }
        int firstArc = components[0].intValue();
        // bitLength is checked first because intValue keeps only the low 32 bits: 2^32 would read
        // as 0.
        if (components[0].bitLength() > 2 || firstArc > 2) {
            throw new IOException("first object identifier component must be 0, 1 or 2, not "
                + components[0]);
        }
        // Under arc 2 the second arc may be of any size: 2.999 packs to 1079.
        if (firstArc < 2 && components[1].compareTo(FORTY) >= 0) {
            throw new IOException("second object identifier component must be below 40, not "
                + components[1]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // E.g. 1.2 packs to 2 + 40 * 1 = 42.
        putComponent(out, components[1].add(FORTY.multiply(components[0])));
        for (int i = 2; i < components.length; i++) {
            putComponent(out, components[i]);
        }
        return out.toByteArray();
    }

    /** Writes one component in base 128, high groups first, bit 8 set on all but the last. */
    private static void putComponent(ByteArrayOutputStream out, BigInteger value) {
        // Seven bits per group, rounded up, and at least one so 0 writes 0x00. E.g. 113549 has 17
        // bits, giving 3 groups: 86 F7 0D.
        int groups = Math.max(1, (value.bitLength() + 6) / 7);
        for (int g = groups - 1; g >= 0; g--) {
            int bits = value.shiftRight(7 * g).intValue() & 0x7F;
            // Bit 8 set on every group but the last marks that more follow.
            out.write(g == 0 ? bits : bits | 0x80);
        }
    }

    private static String toDotted(BigInteger[] components) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < components.length; i++) {
            if (i > 0) {
                out.append('.');
            }
            out.append(components[i]);
        }
        return out.toString();
    }
}

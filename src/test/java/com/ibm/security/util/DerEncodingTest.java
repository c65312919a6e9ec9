/*
 * Encodes values with DerOutputStream, checks the exact bytes as hex, then decodes them with
 * DerInputStream or DerValue to show the round trip. Malformed encodings must raise IOException.
 */
package com.ibm.security.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The DER rules that the keys, parameters and certificates rest on.
 */
class DerEncodingTest {

    /**
     * Lower-case hex with no separators, the form of the expected strings.
     */
    private static final HexFormat HEX = HexFormat.of();

    @ParameterizedTest
    @CsvSource({"0, 020100", "127, 02017f", "128, 02020080", "-129, 0202ff7f"})
    void encodesIntegersInTheirShortestForm(long value, String der) throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putInteger(BigInteger.valueOf(value));
        assertEquals(der, HEX.formatHex(out.toByteArray()));
        assertEquals(BigInteger.valueOf(value), new DerInputStream(out.toByteArray()).getInteger());
    }

    @Test
    void writesLongLengthsAndSequences() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putOctetString(new byte[300]);
        // 300 bytes is more than the 127 the short length form allows, so 0x82 says two length
        // bytes follow and 0x012c is 300; only those four header bytes are compared.
        assertEquals("0482012c", HEX.formatHex(out.toByteArray(), 0, 4));
        DerOutputStream seq = new DerOutputStream();
        // The DerValue holds the raw content byte 5 under the INTEGER tag, and putSequence puts a
        // SEQUENCE header of length 3 around it.
        seq.putSequence(new DerValue[] {new DerValue(DerValue.tag_Integer, new byte[] {5})});
        assertEquals("3003020105", HEX.formatHex(seq.toByteArray()));
        DerValue[] items = new DerInputStream(seq.toByteArray()).getSequence(1);
        assertEquals(BigInteger.valueOf(5), items[0].getInteger());
    }

    @Test
    void encodesObjectIdentifiers() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putOID(new ObjectIdentifier("1.2.840.113549.1.1.1"));
        assertEquals("06092a864886f70d010101", HEX.formatHex(out.toByteArray()));
        assertEquals("1.2.840.113549.1.1.1", new DerInputStream(out.toByteArray()).getOID().toString());
    }

    @ParameterizedTest
    @ValueSource(strings = {"0203010203ff", "020101ff", "0280", "0201", "02020001", "0481"})
    void refusesMalformedInput(String der) {
        // Either the DerValue constructor or getInteger may throw; the lambda covers both.
        assertThrows(IOException.class, () -> new DerValue(HEX.parseHex(der)).getInteger());
    }
}

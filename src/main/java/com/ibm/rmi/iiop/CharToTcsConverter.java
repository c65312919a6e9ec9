package com.ibm.rmi.iiop;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;

/**
 * Converts Java chars to a transmission code set for writing: byte code sets (char data) to
 * octets, the 16-bit code sets UCS-2 and UTF-16 (wchar data) to the 16-bit units the writer puts
 * out. The counterpart of TcsToCharConverter.
 */
public class CharToTcsConverter {

    /**
     * Code set ids as CodeSetMapping knows them: 0x00010001 ISO8859_1, 0x00010100 UCS-2 level 1,
     * 0x00010109 UTF-16.
     */
    private static final int LATIN1 = 65537;
    private static final int UCS2 = 65792;
    private static final int UTF16 = 65801;

    private final int osfId;
    private final boolean byteOriented;

    private CharToTcsConverter(int id) {
        osfId = id;
        // Only these two ids are 16-bit. Every other id counts as byte oriented, UCS-4 and the
        // other UCS-2 levels included.
        byteOriented = id != UCS2 && id != UTF16;
    }

    public static CharToTcsConverter getConverter(int codeSet) {
        // Any id is accepted; one without a usable Java encoding fails only once a charset is
        // needed.
        return new CharToTcsConverter(codeSet);
    }

    public boolean isByteOriented() {
        return byteOriented;
    }

    /**
     * Returns the most octets one char takes in this code set.
     */
    public int getMaxBytesPerChar() {
        // The encoder gives a float, rounded up here to whole octets.
        return (int) Math.ceil(charset().newEncoder().maxBytesPerChar());
    }

    /**
     * Encodes chars in this byte code set; a char the code set lacks is a DATA_CONVERSION.
     */
    public byte[] convertToByte(char[] input) {
        // Latin-1 is the low octet of each char; a char above 0xFF, such as U+0100, has none.
        if (osfId == LATIN1) {
            byte[] output = new byte[input.length];
            for (int i = 0; i < input.length; i++) {
                if (input[i] > 0xFF)
                    throw unmapped();
                output[i] = (byte) input[i];
            }
            return output;
        }
        // REPORT makes an unmappable char raise rather than be replaced by a substitute.
        CharsetEncoder encoder = charset().newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            ByteBuffer bb = encoder.encode(CharBuffer.wrap(input));
            byte[] output = new byte[bb.remaining()];
            bb.get(output);
            return output;
        } catch (CharacterCodingException e) {
            throw unmapped();
        }
    }

    /**
     * Gives the 16-bit units to write for chars. The writer puts them out big-endian, or swapped
     * when needToSwap says so: UCS-2 thus follows the stream's byte order; UTF-16 is never swapped
     * by the writer, so its units are swapped here for a little-endian stream.
     */
    public char[] convertToChar(char[] input, boolean littleEndian) {
        // For UCS-2, and for any big-endian stream, the input array itself is returned.
        if (osfId != UTF16 || !littleEndian)
            return input;
        char[] output = new char[input.length];
        for (int i = 0; i < input.length; i++)
            output[i] = Character.reverseBytes(input[i]);
        return output;
    }

    /**
     * Tells whether the writer swaps the octets of each 16-bit unit: on a little-endian stream,
     * except for UTF-16.
     */
    public boolean needToSwap(boolean littleEndian) {
        return littleEndian && osfId != UTF16;
    }

    private Charset charset() {
        String javaEncoding = CodeSetMapping.mapToJavaEncoding(osfId);
        try {
            // A null name and an encoding this JVM lacks both raise IllegalArgumentException.
            return Charset.forName(javaEncoding);
        } catch (IllegalArgumentException e) {
            throw new DATA_CONVERSION("no character converter", 1229125847, CompletionStatus.COMPLETED_NO);
        }
    }

    private static DATA_CONVERSION unmapped() {
        return new DATA_CONVERSION("character not mapped to negotiated transmission code set",
                                   1330446337, CompletionStatus.COMPLETED_NO);
    }
}

/*
 * Stands in for sun.io.ByteToCharConverter of the old JDK converter API (package sun.io, removed
 * from later runtimes): a byte-to-char decoder found by Java encoding name. This stand-in decodes
 * through the java.nio.charset decoder of that name. Bytes of an incomplete sequence at the end of
 * a convert are kept for the next convert or the flush; malformed input throws
 * MalformedInputException, and unmappable input a CharConversionException unless substitution
 * is on.
 */
package sun.io;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

public class ByteToCharConverter {

    private final CharsetDecoder decoder;

    /** Bytes of a sequence left incomplete by the last convert. */
    private byte[] pending = new byte[0];

    private int charOff;

    private ByteToCharConverter(Charset charset) {
        decoder = charset.newDecoder();
        setSubstitutionMode(true);
    }

    /**
     * Returns a converter for the named Java encoding.
     */
    public static ByteToCharConverter getConverter(String encoding) throws UnsupportedEncodingException {
        try {
            return new ByteToCharConverter(Charset.forName(encoding));
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(encoding);
        }
    }

    /**
     * With substitution on, bytes that do not decode become the decoder's replacement char; with
     * it off they are reported.
     */
    public void setSubstitutionMode(boolean doSub) {
        CodingErrorAction action = doSub ? CodingErrorAction.REPLACE : CodingErrorAction.REPORT;
        decoder.onMalformedInput(action).onUnmappableCharacter(action);
    }

    public int getMaxCharsPerByte() {
        return (int) Math.ceil(decoder.maxCharsPerByte());
    }

    /**
     * Returns the index in the output array after the last char written.
     */
    public int nextCharIndex() {
        return charOff;
    }

    public void reset() {
        decoder.reset();
        pending = new byte[0];
        charOff = 0;
    }

    /**
     * Decodes input[inStart..inEnd) into output[outStart..outEnd) and returns the number of chars
     * written.
     */
    public int convert(byte[] input, int inStart, int inEnd, char[] output, int outStart, int outEnd)
            throws MalformedInputException, CharConversionException {
        byte[] in = new byte[pending.length + inEnd - inStart];
        System.arraycopy(pending, 0, in, 0, pending.length);
        System.arraycopy(input, inStart, in, pending.length, inEnd - inStart);
        ByteBuffer bb = ByteBuffer.wrap(in);
        CharBuffer cb = CharBuffer.wrap(output, outStart, outEnd - outStart);
        check(decoder.decode(bb, cb, false));
        pending = new byte[bb.remaining()];
        bb.get(pending);
        charOff = cb.position();
        return charOff - outStart;
    }

    /**
     * Ends the input: writes what the decoder still holds into output[outStart..outEnd) and
     * returns the number of chars written. An incomplete sequence left over is malformed.
     */
    public int flush(char[] output, int outStart, int outEnd) throws MalformedInputException, CharConversionException {
        ByteBuffer bb = ByteBuffer.wrap(pending);
        CharBuffer cb = CharBuffer.wrap(output, outStart, outEnd - outStart);
        check(decoder.decode(bb, cb, true));
        check(decoder.flush(cb));
        pending = new byte[0];
        charOff = cb.position();
        return charOff - outStart;
    }

    private static void check(CoderResult result) throws MalformedInputException, CharConversionException {
        if (result.isMalformed())
            throw new MalformedInputException("malformed input of length " + result.length());
        if (result.isUnmappable())
            throw new CharConversionException("unmappable input of length " + result.length());
        // The sun.io converter throws its ConversionBufferFullException when the output fills, and
        // moves nextCharIndex to what it wrote; this stub throws a plain CharConversionException
        // and leaves nextCharIndex unchanged.
        if (result.isOverflow())
            throw new CharConversionException("output buffer full");
    }
}

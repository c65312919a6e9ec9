/*
 * Converts bytes in a transmission code set, named by an integer id, into Java chars. It uses a
 * sun.io ByteToCharConverter that is looked up lazily from the Java encoding that CodeSetMapping
 * gives for the id. A static factory returns a subclass for some ids and this base class for every
 * other id. Bad input is reported as a CORBA MARSHAL exception and unmapped characters as
 * DATA_CONVERSION, both with COMPLETED_NO. The largest bytes-per-char count is also found lazily,
 * from the CharToTcsConverter for the same id.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;

import sun.io.ByteToCharConverter;
import sun.io.MalformedInputException;

public class TcsToCharConverter {

    private static final String CLASS = TcsToCharConverter.class.getName();

    protected int osfId;
    protected boolean byteOriented;
    protected int maxBytesPerChar;

    protected ByteToCharConverter sunConverter;

    /**
     * Neither the sun converter nor maxBytesPerChar is set here; both are filled on first use,
     * with -1 and null marking "not yet computed".
     */
    public TcsToCharConverter (int id) {

        maxBytesPerChar = -1; // Lazy evaluation
        osfId = id;
        byteOriented = true;
        sunConverter = null;
    }

    public boolean isByteOriented ()  {
        return byteOriented;
    }

    public char[] convertFromByte (byte[] input) {

        // Construct sun converter if we don't have one yet
        if (sunConverter == null) getSunConverter();

        try {
            int ret = 0;

            // Can't allocate more than this number of chars
            char[] output = new char[input.length * sunConverter.getMaxCharsPerByte()];

            // The converter object is kept and reused by later calls, so state left over from a
            // previous conversion has to be cleared before this one starts.
            sunConverter.reset();
            ret = sunConverter.convert(input, 0, input.length, output, 0, output.length);
            // Flush writes any pending chars starting at nextCharIndex, so they land right after
            // the converted ones and the sum is the total char count.
            ret += sunConverter.flush(output,
                                      sunConverter.nextCharIndex(),
                                      output.length);

            // No need to do a copy if we used the whole output buffer
            if (ret >= output.length) {

                return output;

            } else {

                // Shrink output array
                char[] only = new char[ret];

                System.arraycopy(output, 0, only, 0, ret);

                return only;
            }

        } catch (MalformedInputException e) {
            // Malformed byte sequences are logged and mapped to MARSHAL, while other conversion
            // failures fall through to the DATA_CONVERSION branch below.
            Trc.ffdc(e, CLASS, "convertFromByte:117");
            throw new MARSHAL("character malformed",
                              1229125849,
                              CompletionStatus.COMPLETED_NO);
        } catch (CharConversionException e) {
            Trc.ffdc(e, CLASS, "convertFromByte:121");
            throw new DATA_CONVERSION
                ("character not mapped to negotiated transimission code set (7)",
                 1330446337,
                 CompletionStatus.COMPLETED_NO);
        }
    }

    public char[] convertFromChar (char[] input, boolean swapBytes) {
        // This really only applies to UnicodeToChar
        return null;
    }

    /**
     * Synchronized, and it checks for null again, so that two threads arriving at the first use at
     * the same time still create only one converter.
     */
    private synchronized void getSunConverter() {

        if (sunConverter == null) {
            final String javaEncoding = CodeSetMapping.mapToJavaEncoding(osfId);

            sunConverter = (ByteToCharConverter)
                AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    try {
                        return ByteToCharConverter.getConverter(javaEncoding);
                    } catch (UnsupportedEncodingException e) {
                        Trc.ffdc(e, CLASS, "getSunConverter:148");
                        DATA_CONVERSION dc;
                        dc = new DATA_CONVERSION("no character converter",
                                                 1229125847,
                                                 CompletionStatus.COMPLETED_NO);
                        throw dc;
                    }
                }
            });

            // Turning substitution off makes unmappable bytes raise a CharConversionException,
            // which convertFromByte reports as DATA_CONVERSION, instead of silently replacing
            // them.
            sunConverter.setSubstitutionMode(false);
        }
    }

    /**
     * Each call builds a new converter object; ids not listed in the switch get this base class.
     */
    public static TcsToCharConverter getConverter (int codeSet) {

        TcsToCharConverter converter = null;

        switch (codeSet) {
        case 65537:
        case 65568:

            converter = new TcsToCharLatin1(codeSet);
            break;

        case 65792:
        case 65801:

            converter = new TcsToCharUnicode(codeSet);
            break;

        case 65551:
        case 268567780:
            converter = new TcsToCharAscii(codeSet, (char) 127);
            break;

        default:

            converter = new TcsToCharConverter(codeSet);
            break;
        }

        return converter;
    }

    /**
     * Worked out once from the matching CharToTcsConverter and cached for later calls.
     */
    protected int getMaxBytesPerChar() {

        if (maxBytesPerChar == -1) {
            maxBytesPerChar = CharToTcsConverter.getConverter(osfId).getMaxBytesPerChar();
        }

        return maxBytesPerChar;
    }

    /**
     * Returns true only when swapped is true and the id is not 65801, e.g. swapped=true with id
     * 65537 gives true, and with id 65801 gives false.
     */
    public boolean needToSwap(boolean swapped)
    {
        if(swapped == false)
            return false;

        if(this.osfId != 65801)
            return true;

        return false;
    }
}

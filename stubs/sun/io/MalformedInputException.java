/*
 * Stands in for sun.io.MalformedInputException of the old JDK converter API (package sun.io,
 * removed from later runtimes): the checked exception a ByteToCharConverter throws when its input
 * is not a valid byte sequence of its encoding.
 */
package sun.io;

import java.io.CharConversionException;

public class MalformedInputException extends CharConversionException {

    public MalformedInputException(String msg) {
        super(msg);
    }
}

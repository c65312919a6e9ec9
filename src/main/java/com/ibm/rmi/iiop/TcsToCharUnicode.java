package com.ibm.rmi.iiop;

/**
 * Reads the 16-bit wchar code sets UCS-2 and UTF-16. The reader has already put the octets
 * together into chars: for UCS-2 in the stream's byte order, for UTF-16 big-endian first (see
 * needToSwap), so that a byte order mark can be told apart. A UTF-16 byte order mark is dropped and
 * decides the order; without one the data is in the stream's byte order.
 */
public class TcsToCharUnicode extends TcsToCharConverter {

    private static final char BOM = '\uFEFF';
    private static final char SWAPPED_BOM = '\uFFFE';

    public TcsToCharUnicode(int id) {
        super(id);
        byteOriented = false;
    }

    @Override
    public char[] convertFromChar(char[] input, boolean swapBytes) {
        // Only osfId 65801 gets byte order mark handling; any other code set, and empty input, is
        // returned as is.
        if (osfId != 65801 || input.length == 0)
            return input;
        int start = 0;
        if (input[0] == BOM) {
            start = 1;
            swapBytes = false;
        } else if (input[0] == SWAPPED_BOM) {
            start = 1;
            swapBytes = true;
        }
        // With no mark and no swap the input array itself is returned, not a copy.
        if (start == 0 && !swapBytes)
            return input;
        char[] output = new char[input.length - start];
        for (int i = 0; i < output.length; i++) {
            char c = input[i + start];
            // Reversing fixes chars assembled in the other order: 0x4100 becomes 0x0041.
            output[i] = swapBytes ? Character.reverseBytes(c) : c;
        }
        return output;
    }
}

package com.ibm.rmi.iiop;

/**
 * Reads a byte code set whose octets up to a limit are the chars of the same value (ASCII in the
 * lower half): input within the limit is mapped directly, other input goes through the code set's
 * Java converter.
 */
public class TcsToCharAscii extends TcsToCharConverter {

    private final char limit;

    public TcsToCharAscii(int id, char limit) {
        super(id);
        this.limit = limit;
    }

    @Override
    public char[] convertFromByte(byte[] input) {
        char[] output = new char[input.length];
        for (int i = 0; i < input.length; i++) {
            // Masking makes octets unsigned: 0xC8 is 200, not -56.
            int c = input[i] & 0xFF;
            // One octet above the limit sends the whole input to the code set converter, dropping
            // what was already mapped.
            if (c > limit)
                return super.convertFromByte(input);
            output[i] = (char) c;
        }
        return output;
    }
}

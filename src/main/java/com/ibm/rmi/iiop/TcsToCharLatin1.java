package com.ibm.rmi.iiop;

/**
 * Reads ISO 8859-1 (and ISO 646, its lower half): each octet is the char of the same value.
 */
public class TcsToCharLatin1 extends TcsToCharConverter {

    public TcsToCharLatin1(int id) {
        super(id);
    }

    @Override
    public char[] convertFromByte(byte[] input) {
        char[] output = new char[input.length];
        for (int i = 0; i < input.length; i++)
            output[i] = (char) (input[i] & 0xFF);
        return output;
    }
}

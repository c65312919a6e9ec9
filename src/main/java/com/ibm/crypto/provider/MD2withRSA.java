/*
 * Declares a signature class by passing two names and an empty parameter array to
 * RSADigestSignature. The names come from a static table whose strings are recovered by XOR-ing
 * each character with a five-value cycle keyed on its position.
 */
package com.ibm.crypto.provider;

/**
 *
 * Signature implementation using the MD2 hash with RSA.
 *
 */

public final class MD2withRSA extends RSADigestSignature {

    public MD2withRSA() {

        super(strings[1], defaultParams, strings[0]);

    }

    private static final String[] strings;

    private static String algorithmName = fromXorChars(toXorChars(""));

    private static byte[] defaultParams = new byte[]{};

    static private char[] toXorChars(final String sin) {
    	final char[] s = sin.toCharArray();
    	if (s.length < 2) {
    		s[0] ^= 61;
    	}
    	return s;
    }

    static private String fromXorChars(final char[] s) {
    	int xor = 0;
    	// Characters are walked from the end, and the key for position p is 67, 112, 102, 38 or 61
    	// as p mod 5 runs from 0 to 4.
    	for (int count = s.length; count-- > 0;) {
    		switch (count % 5) {
    			case 0: xor = 67; break;
    			case 1: xor = 112; break;
    			case 2: xor = 102; break;
    			case 3: xor = 38; break;
    			default: xor = 61; break;
    		}
    		s[count] ^= xor;
    	}
    	return new String(s).intern();
    }

    static {
    	strings = new String[] {
    		fromXorChars(toXorChars("")),

    		fromXorChars(toXorChars(""))
    	};
    }
}

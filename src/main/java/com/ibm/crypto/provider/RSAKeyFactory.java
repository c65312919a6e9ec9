package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * The checks that RSA keys pass before they are built.
 */
final class RSAKeyFactory {

    /** The smallest modulus accepted, in bits. */
    static final int MIN_MODULUS_BITS = 512;

    /** The largest modulus accepted, in bits. */
    static final int MAX_MODULUS_BITS = 16384;

    /** Above this modulus size, the public exponent is held to 64 bits. */
    private static final int LONG_EXPONENT_LIMIT_BITS = 3072;

    private static final BigInteger THREE = BigInteger.valueOf(3);

    private RSAKeyFactory() {
    }

    /**
     * Checks the size of a modulus and, if given, the public exponent: the
     * modulus must have 512 to 16384 bits; the exponent must be odd and at
     * least 3, and no longer than 64 bits with a modulus above 3072 bits,
     * which keeps public operations cheap.
     *
     * @param modulusBits the bit length of the modulus
     * @param publicExponent the public exponent, or null if not known
     * @exception InvalidKeyException if either is refused
     */
    static void checkKeySize(int modulusBits, BigInteger publicExponent)
            throws InvalidKeyException {
        // Both bounds are inclusive: 512 and 16384 bits pass, while 511 and 16385 are refused.
        if (modulusBits < MIN_MODULUS_BITS) {
            throw new InvalidKeyException("RSA keys must be at least " + MIN_MODULUS_BITS
                + " bits long, not " + modulusBits);
        }
        if (modulusBits > MAX_MODULUS_BITS) {
            throw new InvalidKeyException("RSA keys must be no longer than " + MAX_MODULUS_BITS
                + " bits, not " + modulusBits);
        }
        // Without an exponent, only the modulus size is checked.
        if (publicExponent == null) {
            return;
        }
        // The first test refuses 0, 1, 2 and every negative value before the parity test.
        // testBit(0) is set only for odd values, so 4 or 65536 fail.
        if (publicExponent.compareTo(THREE) < 0 || !publicExponent.testBit(0)) {
            throw new InvalidKeyException("RSA public exponent must be odd and at least 3, not "
                + publicExponent);
        }
        // The bound is strict, so with a 3072-bit modulus an exponent of any length passes. 65537
        // has 17 bits and always passes; 2^64 + 1 has 65 bits and is refused with a 4096-bit
        // modulus.
        if (modulusBits > LONG_EXPONENT_LIMIT_BITS && publicExponent.bitLength() > 64) {
            throw new InvalidKeyException("RSA public exponent must be no longer than 64 bits"
                + " with a modulus of more than " + LONG_EXPONENT_LIMIT_BITS + " bits");
        }
    }
}

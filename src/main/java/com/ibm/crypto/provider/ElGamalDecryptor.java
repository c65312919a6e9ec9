package com.ibm.crypto.provider;

import java.math.BigInteger;

/**
 * ElGamal decryption with a private exponent x: given the ephemeral value
 * a = g^k mod p by {@link #setA(byte[])}, each block b decrypts to
 * M = b * (a^x)^-1 mod p.
 */
final class ElGamalDecryptor {

    private final BigInteger x;
    private final BigInteger p;
    private final int blockSize;

    /** (a^x)^-1 mod p for the current ephemeral value. */
    private BigInteger inverseShared;

    /**
     * @param x the private exponent
     * @param p the prime modulus
     */
    ElGamalDecryptor(BigInteger x, BigInteger p) {
        this.x = x;
        this.p = p;
        // Every decrypted block is padded to this length.
        this.blockSize = ArrayUtil.toUnsignedBytes(p).length;
    }

    /**
     * Sets the ephemeral value a, as unsigned big-endian bytes, that the
     * following blocks were encrypted with.
     *
     * @throws IllegalArgumentException if a is not in [2, p - 1]
     */
    void setA(byte[] a) {
        BigInteger value = new BigInteger(1, a);
        // This rejects 0, 1 and values of p or more. With p prime and a in range, a^x mod p is
        // never 0, so the inverse exists.
        if (value.compareTo(BigInteger.ONE) <= 0 || value.compareTo(p) >= 0) {
            throw new IllegalArgumentException("ephemeral value out of range");
        }
        // The inverse is computed once for each a and reused for every block.
        inverseShared = value.modPow(x, p).modInverse(p);
    }

    /**
     * Decrypts one block and returns M in exactly the length of p, leading
     * zero bytes kept. An empty block gives an empty result.
     *
     * @throws IllegalStateException if no ephemeral value was set
     * @throws IllegalArgumentException if the block is not less than p
     */
    byte[] decrypt(byte[] block) {
        // The state is checked before the empty-block case, so even an empty block throws if setA
        // was never called.
        if (inverseShared == null) {
            throw new IllegalStateException("no ephemeral value: call setA first");
        }
        if (block.length == 0) {
            return new byte[0];
        }
        BigInteger b = new BigInteger(1, block);
        if (b.compareTo(p) >= 0) {
            throw new IllegalArgumentException("block is not less than the modulus");
        }
        byte[] m = ArrayUtil.toUnsignedBytes(b.multiply(inverseShared).mod(p));
        byte[] out = new byte[blockSize];
        // M is right-aligned, so leading zero bytes survive. With p 3 bytes long and M = 5, the
        // result is {0, 0, 5}.
        System.arraycopy(m, 0, out, blockSize - m.length, m.length);
        return out;
    }
}

package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * ElGamal encryption with a public key y = g^x mod p. One ephemeral value
 * a = g^k mod p is made by {@link #calculateA()}; each block M is then
 * encrypted as b = M * y^k mod p.
 */
final class ElGamalEncryptor {

    private static final BigInteger TWO = BigInteger.valueOf(2);

    private final BigInteger y;
    private final BigInteger p;
    private final BigInteger g;
    private final int blockSize;
    private final SecureRandom random;

    /** y^k mod p for the current ephemeral k. */
    private BigInteger sharedValue;

    /**
     * @param y the public value
     * @param p the prime modulus
     * @param g the generator
     * @param blockSize the length of p in bytes: the length of every
     *            encrypted block
     * @param random the source of the ephemeral exponents, or null for a
     *            default one
     */
    ElGamalEncryptor(BigInteger y, BigInteger p, BigInteger g, int blockSize,
                     SecureRandom random) {
        this.y = y;
        this.p = p;
        this.g = g;
        this.blockSize = blockSize;
        // A null source gives each encryptor its own new SecureRandom.
        this.random = (random != null) ? random : new SecureRandom();
    }

    /**
     * Picks a new ephemeral exponent k in [1, p - 2] and returns
     * a = g^k mod p as unsigned big-endian bytes (without leading zeros, so
     * it may be shorter than the block size). The blocks encrypted after
     * this call go with this a.
     */
    byte[] calculateA() {
        BigInteger pMinus2 = p.subtract(TWO);
        BigInteger k;
        do {
            // Draws of p.bitLength() bits are repeated until 1 <= k <= p - 2. Because p >=
            // 2^(bitLength - 1), a draw is accepted about half the time or more.
            k = new BigInteger(p.bitLength(), random);
        } while (k.signum() == 0 || k.compareTo(pMinus2) > 0);
        // This replaces the previous shared value; later blocks must be decrypted with the a
        // returned here.
        sharedValue = y.modPow(k, p);
        return ArrayUtil.toUnsignedBytes(g.modPow(k, p));
    }

    /**
     * Encrypts one block, read as an unsigned big-endian number less than p,
     * and returns M * y^k mod p in exactly the block size.
     *
     * @throws IllegalStateException if no ephemeral value was made yet
     * @throws IllegalArgumentException if the block is not less than p
     */
    byte[] encrypt(byte[] block) {
        if (sharedValue == null) {
            throw new IllegalStateException("no ephemeral value: call calculateA first");
        }
        // An empty block reads as 0 and encrypts to blockSize zero bytes.
        BigInteger m = new BigInteger(1, block);
        if (m.compareTo(p) >= 0) {
            throw new IllegalArgumentException("block is not less than the modulus");
        }
        byte[] c = ArrayUtil.toUnsignedBytes(m.multiply(sharedValue).mod(p));
        byte[] out = new byte[blockSize];
        // blockSize must be at least the byte length of c, or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(c, 0, out, blockSize - c.length, c.length);
        return out;
    }
}

package com.ibm.crypto.provider;

import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The logic shared by the generators of secret keys that are plain random
 * bytes: a key size in bits, a source of randomness, and the name of the
 * algorithm the generated keys are for.
 */
final class KeyGeneratorCore {

    /** The key size used when none is given, in bits. */
    private static final int DEFAULT_KEY_BITS = 128;

    /** The smallest key size accepted, in bits. */
    private static final int MIN_KEY_BITS = 40;

    private final String algorithm;

    private int keyBytes;

    private SecureRandom random;

    /**
     * Creates a generator of keys for <code>algorithm</code>, 128 bits
     * long until another size is set.
     */
    KeyGeneratorCore(String algorithm) {
        // The default of 128 bits gives 16-byte keys.
        this(algorithm, DEFAULT_KEY_BITS);
    }

    /**
     * Creates a generator of keys for <code>algorithm</code>,
     * <code>defaultKeyBits</code> long until another size is set.
     */
    KeyGeneratorCore(String algorithm, int defaultKeyBits) {
        // The default size goes through the same check, so a bad default fails at construction.
        checkKeySize(defaultKeyBits);
        this.algorithm = algorithm;
        this.keyBytes = defaultKeyBits / 8;
    }

    /** Sets the source of randomness, keeping the key size. */
    void init(SecureRandom random) {
        // Null is allowed here; generateKey then makes a default source.
        this.random = random;
    }

    /**
     * Sets the key size in bits and the source of randomness; the size
     * must be a whole number of bytes and at least 40 bits.
     */
    void init(int keySize, SecureRandom random) {
        // The size is checked first, so a rejected size leaves both fields unchanged.
        checkKeySize(keySize);
        this.keyBytes = keySize / 8;
        this.random = random;
    }

    /** Generates a key of the set size from the source of randomness. */
    SecretKey generateKey() {
        if (random == null) {
            // The default source is made once and reused by later calls.
            random = new SecureRandom();
        }
        byte[] keyBytes = new byte[this.keyBytes];
        random.nextBytes(keyBytes);
        try {
            return new SecretKeySpec(keyBytes, algorithm);
        } finally {
            // SecretKeySpec keeps its own copy, so wiping the local array leaves the returned key
            // intact.
            Arrays.fill(keyBytes, (byte) 0);
        }
    }

    private static void checkKeySize(int keySize) {
        // The multiple-of-8 test comes first, so 36 is reported as not whole bytes rather than too
        // small.
        if (keySize % 8 != 0) {
            throw new InvalidParameterException("key size " + keySize
                + " is not a multiple of 8 bits");
        }
        // 40 bits is 5 bytes. Zero and negative multiples of 8, such as -8, pass the first test
        // and fail here.
        if (keySize < MIN_KEY_BITS) {
            throw new InvalidParameterException("key size " + keySize
                + " is smaller than " + MIN_KEY_BITS + " bits");
        }
    }
}

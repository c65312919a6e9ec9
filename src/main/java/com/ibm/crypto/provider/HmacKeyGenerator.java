package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * A generator of HMAC keys. Unless a size is set, keys are as long as the
 * subclass asks, which is the block size of its digest.
 */
abstract class HmacKeyGenerator extends KeyGeneratorSpi {

    private final KeyGeneratorCore core;

    /**
     * Creates a generator of keys for <code>algorithm</code>,
     * <code>keyBytes</code> bytes long by default.
     */
    HmacKeyGenerator(String algorithm, int keyBytes) {
        // Bytes become bits, so 64 gives 512. A keyBytes below 5, or of 0, fails
        // KeyGeneratorCore's 40-bit check here.
        core = new KeyGeneratorCore(algorithm, keyBytes * 8);
    }

    @Override
    protected void engineInit(SecureRandom random) {
        // The size from the constructor or an earlier engineInit stays in force.
        core.init(random);
    }

    /** Parameters are not used by HMAC keys; always throws. */
    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(
            "HMAC key generation does not use parameters");
    }

    /**
     * Sets the key size in bits, a whole number of bytes of at least
     * 40 bits, or throws InvalidParameterException.
     */
    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        // A rejected size throws before anything changes, so the previous size and random stay.
        core.init(keySize, random);
    }

    @Override
    protected SecretKey engineGenerateKey() {
        return core.generateKey();
    }
}

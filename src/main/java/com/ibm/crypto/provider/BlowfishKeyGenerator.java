package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * This class implements the Key generation for the Blowfish
 * algorithm.
 *
 */
public final class BlowfishKeyGenerator extends KeyGeneratorSpi {

    private SecureRandom random = null;
    private int keyLength = 16;  // bytes

    private static final String[] strings = new String[5];

    static {
        // string table, each character XOR-masked with a repeating five-value mask
        final int[] mask = {30, 88, 38, 102, 57};
        final String[] masked = {"", "", "", "", ""};
        for (int n = 0; n < strings.length; n++) {
            char[] chars = masked[n].toCharArray();
            for (int i = 0; i < chars.length; i++)
                chars[i] ^= mask[i % 5];
            strings[n] = new String(chars).intern();
        }
    }

    /**
     * Verifies this class before it can be used.
     *
     */
    public BlowfishKeyGenerator()
    {
        if (!IBMJCE.isVerified(this.getClass()))
            throw new SecurityException(strings[0]);
    }

    /**
     * Initializes this key generator with a source of randomness.
     *
     */
    protected void engineInit(SecureRandom random)
    {
        this.random = random;
    }

    /**
     * Parameter specifications are not supported; always throws.
     *
     */
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException
    {
        throw new InvalidAlgorithmParameterException(strings[3]);
    }

    /**
     * Initializes this key generator for a certain key size.
     * If a source of randomness is required for generating any seed,
     * the given SecureRandom is used.
     *
     */
    protected void engineInit(int keysize, SecureRandom random)
    {
        if ((keysize % 8) != 0 || keysize < 32 || keysize > 448)
            throw new InvalidParameterException(strings[4]);
        keyLength = keysize / 8;

        engineInit (random);
    }

    /**
     * Generates a secret key.
     *
     */
    protected SecretKey engineGenerateKey()
    {
        if (random == null)
        {
            try
            {
                random = SecureRandom.getInstance(strings[2]);
            }
            catch (NoSuchAlgorithmException nsae)
            {
                random = new SecureRandom();
            }
        }

        byte[] rand = new byte[keyLength];
        random.nextBytes(rand);
        return new SecretKeySpec(rand, strings[1]);
    }
}

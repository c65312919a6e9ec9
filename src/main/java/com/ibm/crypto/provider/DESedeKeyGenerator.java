package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * This class generates keys for DESede, triple-DES, encryption.
 *
 */

public final class DESedeKeyGenerator extends KeyGeneratorSpi {
    private java.security.SecureRandom random;
    private int keySize = 168;
    private static final String[] strings;

    // Decodes the message table.
    static {
        String[] encoded = { "", "", "", "" };
        char[] mask = { 126, 35, 6, 81, 10 };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ mask[k % 5]);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    public DESedeKeyGenerator() {
        // Only classes accepted by the provider may be instantiated.
        if (IBMJCE.isVerified(getClass()) == false) {
            throw new SecurityException(strings[0]);
        }
    }

    /**
     * Initializes this object with the random number generator to use.
     */
    protected void engineInit(java.security.SecureRandom random) {
        this.random = random;
    }

    /**
     * Parameter specs are not supported; always throws.
     * @param param The parameter spec.
     * @param random The random number generator.
     */
    protected void engineInit(AlgorithmParameterSpec param, java.security.SecureRandom random) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(strings[1]);
    }

    /**
     * Initializes this object to generate DESede secret keys of 112 or 168 bits.
     */
    protected void engineInit(int keySize, java.security.SecureRandom random) {
        if ((keySize != 112) && (keySize != 168)) {
            throw new InvalidParameterException(strings[3]);
        }
        this.keySize = keySize;
        engineInit(random);
    }


    /**
     * Generates a DESede secret key: three independent keys for 168 bits,
     * otherwise two keys with the first one repeated as the third.
     */
    protected SecretKey engineGenerateKey() {
        javax.crypto.SecretKey key = null;
        byte[] keyVal = null;
        if (random == null) {
            try {
                random = java.security.SecureRandom.getInstance(strings[2]);
            } catch (NoSuchAlgorithmException e) {
                //This should never happen
                random = new java.security.SecureRandom();
            }
        }

        // Allocate the key bytes.
        keyVal = new byte[24];
        if (keySize == 168) {
            random.nextBytes(keyVal);
            DESKeyGenerator.setParityBits(keyVal, 0);  // Set each key to have odd parity.
            DESKeyGenerator.setParityBits(keyVal, 8);
            DESKeyGenerator.setParityBits(keyVal, 16);
        } else {
            byte tmp[] = new byte[16];
            random.nextBytes(tmp);
            DESKeyGenerator.setParityBits(tmp, 0);  // Set each key to have odd parity.
            DESKeyGenerator.setParityBits(tmp, 8);  // thus start off with only 16 significant bytes.

            System.arraycopy(tmp, 0, keyVal, 0, tmp.length);
            System.arraycopy(tmp, 0, keyVal, 16, 8);

            // Cleanse intermediate secret before GC takes over
            Arrays.fill(tmp, (byte) 0);
        }

        // Construct the key.
        try {
            key = new com.ibm.crypto.provider.DESedeKey(keyVal);
        } catch(InvalidKeyException e) {
            //This should never happen
            throw new java.lang.RuntimeException(e.getMessage());
        }

        // Cleanse secret immediately
        Arrays.fill(keyVal, (byte) 0);

        return key;
    }

}

package com.ibm.crypto.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

/**
 * This class inherits from the java.security.spec.KeySpec interface. It affords
 * the ability to define a PKCS5 derived key with the encryption function that
 * was used along with its parameters. The intended use of a PKCS5DerivedKeySpec
 * instance is to use it as a KeySpec in order to generate a PKCS5DerivedKey.
 */

public class PKCS5DerivedKeySpec implements KeySpec {

    private char[] password;

    private byte[] salt;

    private int iterationCount;

    private int keyLength;

    private String encryptionFunction;

    private static final String[] strings;

    /*
     * The strings are stored XOR-masked and unmasked when the class is loaded.
     */
    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 28;
                        break;
                    case 1:
                        mask = 76;
                        break;
                    case 2:
                        mask = 62;
                        break;
                    case 3:
                        mask = 13;
                        break;
                    default:
                        mask = 39;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            strings[n] = new String(chars).intern();
        }
    }


    /**
     * Generates a PKCS5DerivedKeySpec from the given correct parameters.
     * 
     * @param password
     *            The password to be used in the generation of the key.
     * @param salt
     *            The salt needed in the key generation.
     * @param iterationCount
     *            The number of key generation iterations.
     * @param keyLength
     *            The length of the desired key (in bits).
     * @param encryptionFunction
     *            The function used in the key generation.
     * @exception IllegalArgumentException
     *                If any of the parameters is in fact illegal.
     */

    public PKCS5DerivedKeySpec(char[] password, byte[] salt, int iterationCount,
            int keyLength, String encryptionFunction) {

        if (password == null || password.length == 0)
            throw new IllegalArgumentException(strings[10]);
        else
            this.password = password.clone();

        if (encryptionFunction == null || encryptionFunction.length() == 0)
            throw new IllegalArgumentException(strings[9]);
        else
            this.encryptionFunction = new String(encryptionFunction);

        
        if (salt == null)
            throw new IllegalArgumentException(strings[8]);
        if(encryptionFunction.equals(strings[7]) || encryptionFunction.equals(strings[6]) || encryptionFunction.equals(strings[5])) {
            if(salt.length != 8) {
                throw new IllegalArgumentException(strings[4]);
            }
        }
        else if (salt.length < 8) {
            throw new IllegalArgumentException(strings[3]);
        }
        this.salt = salt;

        if (iterationCount < 1)
            throw new IllegalArgumentException(strings[2]);
        else
            this.iterationCount = iterationCount;

        if (keyLength>128 && (encryptionFunction.equals(strings[7]) || encryptionFunction.equals(strings[6])))
            throw new IllegalArgumentException(strings[1]+keyLength+strings[0]+this.encryptionFunction+"");

        if (keyLength>160 && encryptionFunction.equals(strings[5]))
            throw new IllegalArgumentException(strings[1]+keyLength+strings[0]+this.encryptionFunction+"");

        this.keyLength = keyLength/8; // Always make keyLength bytes

    }

    /**
     * Returns a copy of the char array containing the password.
     * 
     * @return A copy of the password.
     */
    public final char[] getPassword() {
        return password.clone();
    }

    /**
     * Returns a copy of the byte array containing the salt value.
     * 
     * @return A copy of the salt.
     */
    public final byte[] getSalt() {
        return salt.clone();
    }

    /**
     * Returns the number of iterations stored in this instance.
     * 
     * @return An int storing the number of iterations.
     */
    public final int getIterationCount() {
        return iterationCount;
    }

    /**
     * Returns the length of the desired key (in bytes).
     * 
     * @return An int holding the key length (in bytes).
     */

    public final int getKeyLength() {
        return keyLength;
    }

    /**
     * Returns null; no algorithm name is kept for this key spec.
     * 
     * @return null
     */
    public final String getAlgorithm() {
        return null;
    }

    /**
     * Returns the encryption function used.
     * 
     * @return The encryptionFunction.
     */
    public final String getEncryptionFunction() {
        return new String(this.encryptionFunction);
    }

    @Override
    protected void finalize() {
        if (this.password != null) {
            Arrays.fill(this.password, ' ');
            this.password = null;
        }
    }

}

package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class generates a HMAC SHA1 key.
 *
 */

public final class HmacSHA1KeyGenerator extends KeyGeneratorSpi {

    private java.security.SecureRandom random = null;

    private int keySizeBytes = 64;

    /*
     * The class constructor
     */
    public HmacSHA1KeyGenerator() {
	if (!IBMJCE.isVerified(getClass())) {
	    throw new SecurityException(strings[0]);
	}
    }

    /*
     * Initialize the key generator
     */

    protected void engineInit(SecureRandom random) {
	this.random = random;
    }

    /*
     * Algorithm parameters are not supported
     */

    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
	throw new InvalidAlgorithmParameterException(strings[3]);
    }

    /*
     * Initialize the key generator given a key size (in bits)
     */

    protected void engineInit(int keySizeBits, SecureRandom random) {

	keySizeBytes = (7 + keySizeBits) / 8;
	engineInit(random);

    }

    /*
     * Generate the key
     */

    protected SecretKey engineGenerateKey()

    {

	/*
	 * Use the source of randomness
	 */

	if (random == null) {
	    try {
		random = SecureRandom.getInstance(strings[2]);
	    } catch (NoSuchAlgorithmException e) {
		random = new SecureRandom();
	    }
	}

	/*
	 * Set the key value
	 */

	byte keyBytes[] = new byte[keySizeBytes];
	random.nextBytes(keyBytes);
	return new SecretKeySpec(keyBytes, strings[1]);
    }

    private final static String[] strings;

    static {
	// Decode the obfuscated strings
	String[] encoded = {"", "", "", ""};
	strings = new String[encoded.length];
	for (int index = 0; index < encoded.length; index++) {
	    char[] chars = encoded[index].toCharArray();
	    for (int pos = 0; pos < chars.length; pos++) {
		int mask;
		switch (pos % 5) {
		case 0:
		    mask = 100;
		    break;
		case 1:
		    mask = 48;
		    break;
		case 2:
		    mask = 62;
		    break;
		case 3:
		    mask = 97;
		    break;
		default:
		    mask = 74;
		    break;
		}
		chars[pos] = (char) (chars[pos] ^ mask);
	    }
	    strings[index] = new String(chars).intern();
	}
    }

}

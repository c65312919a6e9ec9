/*
 * Produces Diffie-Hellman key pairs. One of two initialize methods sets either a prime size or a
 * full prime, base and exponent length, and generateKeyPair fills in whatever is missing before
 * drawing a private exponent. When no prime or base is set, it asks DHParameterGenerator for them
 * and keeps them in fields, so later calls reuse the same group until initialize is called again.
 * The private exponent is picked by rejection sampling in [1 .. prime - 2], and the public value
 * is base to that power mod prime.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

/**
 * This class generates a pair of Diffie-Hellman public/private keys for
 * the IBMJCE.
 */

public final class DHKeyPairGenerator extends KeyPairGeneratorSpi {

    /**
     * Prime size used when generateKeyPair runs without any initialize call.
     */
    private int keySize = 1024;
    /**
     * Bit length of the private exponent; zero or less means it is derived from keySize at
     * generation time.
     */
    private int exponentSize;

    /**
     * A null prime or base makes the next generateKeyPair generate both.
     */
    private BigInteger prime;
    private BigInteger base;
    private BigInteger privateValue;
    private BigInteger publicValue;

    private SecureRandom random;

    /**
     * Initializes this generator for the given key size; the size must be
     * a multiple of 64 within [256 .. 2048].
     */
    public void initialize(int keysize, SecureRandom random) {

	// Example: 1024 passes because 1024 % 64 is 0, while 1000 fails because 1000 % 64 is 40.
	if (keysize < 256 ||
	    keysize > 2048 ||
	    (keysize%64 != 0) )
	    throw new InvalidParameterException(strings[2]);

	// Clearing exponentSize, prime and base makes the next generateKeyPair derive a fresh group
	// for the new size instead of reusing one from an earlier setup.
	keySize = keysize;
	exponentSize = 0;
	prime = null;
	base = null;
	this.random = random;
    }

    /**
     * Initializes this generator with the given Diffie-Hellman parameters.
     */
    public void initialize(AlgorithmParameterSpec param,
    SecureRandom random) throws InvalidAlgorithmParameterException {

	if (!(param instanceof DHParameterSpec))
	    throw new InvalidAlgorithmParameterException(strings[3]);

	prime = ((DHParameterSpec) param).getP();
	// The size comes from the prime's real bit length, so a 1023-bit prime fails the check below.
	keySize = prime.bitLength();

	if (keySize < 256 ||
	    keySize > 2048 ||
	    (keySize%64 != 0) )
	    throw new InvalidAlgorithmParameterException(strings[5]);

	base = ((DHParameterSpec) param).getG();
	exponentSize = ((DHParameterSpec) param).getL();
	this.random = random;

	// A length of 0 passes and means the length is chosen in generateKeyPair.
	if ( (exponentSize != 0) && (exponentSize > keySize) )
	    throw new InvalidAlgorithmParameterException(strings[4]);

    }

    /**
     * Generates a Diffie-Hellman key pair.
     * If this KeyPairGenerator has not been initialized explicitly,
     * a key size of 1024 bits is used and the prime and base are generated.
     */
    public KeyPair generateKeyPair() {

	// A generator is looked up by the names in strings only when none was supplied; once set, it
	// is kept for later calls.
	if (random == null) {
	    try {
		random = SecureRandom.getInstance(strings[1], strings[0] );
	    } catch (NoSuchProviderException e) {
		// NOP
	    } catch (NoSuchAlgorithmException e) {
		// NOP
	    }
	}

        if (exponentSize <= 0) {
	    // Example: keySize 1024 gives max(384, 512) = 512, then min(512, 1023) = 512; keySize 256
	    // gives 384, then min(384, 255) = 255. The cap keeps the length below the prime size,
	    // which DHParameterGenerator requires.
	    exponentSize = Math.max(384, (keySize>>1));
	    exponentSize = Math.min(exponentSize, keySize - 1);
        }

	try {

	DHPublicKey dhPubKey;
	DHPrivateKey dhPrivKey;

	if ((prime == null) || (base == null)) {
	    DHGenParameterSpec dhGenParms = new DHGenParameterSpec(keySize, exponentSize);
	    DHParameterGenerator MyParam = new DHParameterGenerator();
	    // No random source is passed here, so the parameter generator obtains its own.
	    MyParam.engineInit(dhGenParms, null);
	    AlgorithmParameters algParms = MyParam.engineGenerateParameters();
	    DHParameterSpec dhSpec = algParms.getParameterSpec(DHParameterSpec.class);
	    prime = dhSpec.getP();
	    base = dhSpec.getG();
	}

	// Creates a private Diffie-Hellman exponent of exponentSize bits
	// within [1 .. prime - 2].
	BigInteger pLess2= prime.subtract(BigInteger.valueOf(2));

	do {

	    // This draws uniformly from [0 .. 2^exponentSize - 1]. Because exponentSize is below
	    // keySize, most draws already fall inside the accepted range.
	    privateValue = new BigInteger(exponentSize, random);

	} while ( (privateValue.compareTo(BigInteger.ONE) < 0) ||
		  (privateValue.compareTo(pLess2)       > 0)     );

	// Calculate the public value "g^privateExponent mod prime".

	publicValue = base.modPow(privateValue, prime);

	// Generated public and private keys are returned together

	dhPubKey =  new DHPublicKey(publicValue, prime, base, exponentSize);
	dhPrivKey =  new DHPrivateKey(privateValue, prime, base, exponentSize);

	return (new KeyPair(dhPubKey, dhPrivKey));

	} catch(InvalidAlgorithmParameterException eInvalidParameter) {

	    // Each checked failure is rethrown as a RuntimeException carrying only its message, since
	    // generateKeyPair declares no checked exceptions.
	    throw new RuntimeException(eInvalidParameter.getMessage());

	} catch (InvalidParameterSpecException eInvalidParmSpec) {

	    throw new RuntimeException(eInvalidParmSpec.getMessage());

	} catch (InvalidKeyException eInvalidKey) {

	    throw new RuntimeException(eInvalidKey.getMessage());

	}

    }

	/**
	 * Messages and algorithm and provider names used above, filled once by the static block below.
	 */
	private static final String[] strings;

	// Decodes the message table.
	static {
		String[] s = new String[6];
		int l;
		int i = 0;
		String sa = "";
		for(int j=-1;;){
			l=j;
			char[] ac = sa.toCharArray();
			for(int k=0;ac.length>k;k++)ac[k]^=(k%5==0?(char)36:k%5==1?(char)54:k%5==2?(char)5:k%5==3?(char)109:(char)88);
			String decoded = new String(ac).intern();
			switch(l){
				case 0:
					s[i]=decoded;
					i=2;
					sa="";
					j=1;
				continue;
				case 1:
					s[i]=decoded;
					i=3;
					sa="";
					j=2;
				continue;
				case 2:
					s[i]=decoded;
					i=4;
					sa="";
					j=3;
				continue;
				case 3:
					s[i]=decoded;
					i=5;
					sa="";
					j=4;
				continue;
				case 4:s[i]=decoded;break;
				default:s[i]=decoded;i=1;sa="";j=0;continue;
			}
			break;
	    }
	strings = s;
	}
}

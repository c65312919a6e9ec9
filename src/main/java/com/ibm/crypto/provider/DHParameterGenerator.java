package com.ibm.crypto.provider;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

/**
 * This class is used to generate Diffie-Hellman parameters (prime/base) for
 * use with Diffie-Hellman key agreement for the IBMJCE.
 */

public final class DHParameterGenerator extends AlgorithmParameterGeneratorSpi {

    private int primeSize = 1024;
    private int exponentSize;
    private SecureRandom random;

    /**
     * Initializes this parameter generator for a certain strength
     * and source of randomness.
     *
     * @param keysize the size (number of bits) of the prime. Prime bit size
     * must be within the [256 .. 2048] range and a multiple of 64.
     * @param random the source of randomness
     * @throws InvalidParameterException
     *         if the size is less than 256, larger than 2048
     *         or not a multiple of 64.
     */
    protected void engineInit(int keysize,  SecureRandom random) {

	if (keysize < 256 ||
	    keysize > 2048 ||
	    (keysize%64 != 0) )
	    throw new InvalidParameterException(strings[4]);

	primeSize = keysize;
	this.random = random;

    }

    /**
     * Initializes the parameter generator using the specified parameter
     * generation values of Diffie-Hellman.
     */
    protected void engineInit(AlgorithmParameterSpec params,
	SecureRandom random) throws InvalidAlgorithmParameterException {

	if (!(params instanceof DHGenParameterSpec))
	    throw new InvalidAlgorithmParameterException(strings[6]);

	primeSize = ((DHGenParameterSpec) params).getPrimeSize();

	if (primeSize < 256 ||
	    primeSize > 2048 ||
	    (primeSize%64 != 0) )
	    throw new InvalidAlgorithmParameterException(strings[5]);

	exponentSize = ((DHGenParameterSpec) params).getExponentSize();

	if ( exponentSize <= 0 )
	    throw new InvalidAlgorithmParameterException(strings[8]);

	if (exponentSize >= primeSize)
	    throw new InvalidAlgorithmParameterException(strings[7]);

    }

    /**
     * Generates the Diffie-Hellman parameters.
     * If this parameter generator has not been initialized explicitly,
     * default algorithm parameters will be generated.
     *
     * @return the new Diffie-Hellman parameters.
     */
    protected java.security.AlgorithmParameters engineGenerateParameters() {

	if ( exponentSize == 0 ) /* by default exponent is 1 less than size */
	    exponentSize = primeSize - 1;


	if (random == null) {
	    try {
		random = SecureRandom.getInstance(strings[0]);
	    } catch (NoSuchAlgorithmException e) {
		random = new SecureRandom();
	    }
	}


	try {
	    //  Generate DSA-style parameters and derive the DH parameter set from them.
	    AlgorithmParameterGenerator algDSAParameterGenerator =
		 AlgorithmParameterGenerator.getInstance(strings[3], strings[2]);

	    algDSAParameterGenerator.init(primeSize, random);
	    AlgorithmParameters parms =
		algDSAParameterGenerator.generateParameters();
	    DSAParameterSpec dsaSpec = parms.getParameterSpec(DSAParameterSpec.class);
	    DHParameterSpec dhSpec;

	    if ( exponentSize > 0 )
		dhSpec = new DHParameterSpec(dsaSpec.getP(), dsaSpec.getG(), exponentSize);
	    else
		dhSpec = new DHParameterSpec(dsaSpec.getP(), dsaSpec.getG());

	    AlgorithmParameters algDHParms = AlgorithmParameters.getInstance(strings[1], strings[2]);
	    algDHParms.init(dhSpec);
	    return algDHParms;

	} catch (InvalidParameterSpecException eInvalidParmSpec) {

	    throw new RuntimeException(eInvalidParmSpec.getMessage());

	} catch (NoSuchAlgorithmException eNoSuchAlgorithm ) {

	    throw new RuntimeException(eNoSuchAlgorithm.getMessage());

	} catch (NoSuchProviderException eNoSuchProvider) {

	    throw new RuntimeException(eNoSuchProvider.getMessage());

	}

    }

	private static final String[] strings;

	// Decodes the message table.
	static {
		String[] s = new String[9];
		int l;
		int i = 0;
		String sa = "";
		for(int j=-1;;){
			l=j;
			char[] ac = sa.toCharArray();
			for(int k=0;ac.length>k;k++)ac[k]^=(k%5==0?(char)71:k%5==1?(char)9:k%5==2?(char)46:k%5==3?(char)27:(char)38);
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
				case 4:
					s[i]=decoded;
					i=6;
					sa="";
					j=5;
				continue;
				case 5:
					s[i]=decoded;
					i=7;
					sa="";
					j=6;
				continue;
				case 6:
					s[i]=decoded;
					i=8;
					sa="";
					j=7;
				continue;
				case 7:s[i]=decoded;break;
				default:s[i]=decoded;i=1;sa="";j=0;continue;
			}
			break;
	    }
	strings = s;
	}
}

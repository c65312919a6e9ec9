package com.ibm.crypto.provider;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class TlsRsaPremasterSecretGenerator extends KeyGeneratorSpi {

    public TlsRsaPremasterSecretGenerator() {
		if (!IBMJCE.isVerified(getClass())) {
			throw new SecurityException(__getString(0));
		}
	}

    private static final String initErrorMessage;
	private TlsRsaPremasterSecretParameterSpec parameterSpec;
	private SecureRandom random;
	
    
    /**
     * Initializes this KeyGenerator.
     *
     * @param random the source of randomness for this generator
     */
    protected void engineInit(SecureRandom random) {
        throw new InvalidParameterException(initErrorMessage);
    }
    
    /**
     * Initializes this KeyGenerator with the specified parameter
     * set and a source of randomness.
     *
     * @param params the key generation parameters
     * @param random the source of randomness for this key generator
     *
     * @exception InvalidAlgorithmParameterException if <code>params</code> is
     * inappropriate for this key generator
     */
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {

    	if (!(params instanceof TlsRsaPremasterSecretParameterSpec)) { 
    		throw new InvalidAlgorithmParameterException(initErrorMessage);
    	}
    	
        parameterSpec = (TlsRsaPremasterSecretParameterSpec)params;
        this.random = random;
    }

    /**
     * Initializes this KeyGenerator for the specified keySize
     * and with the given source of randomness.
     *
     * @param keysize the size of the key to generate
     * @param random the source of randomness for this key generator
     */
    protected void engineInit(int keysize, SecureRandom random) {
        throw new InvalidParameterException(initErrorMessage);
    }

    /**
     * Generates the key.
     *
     * @return the new key
     */
    protected SecretKey engineGenerateKey() {
        if (parameterSpec == null) {
            throw new IllegalStateException(__getString(3));
        }
        
        if (random == null) { 
        	try {
        		random = SecureRandom.getInstance(__getString(2));        		
        	} catch (NoSuchAlgorithmException nsae) {
        		random = new SecureRandom();
        	}
        }
        
        byte[] key = new byte[48];
        random.nextBytes(key);
        key[0] = (byte)parameterSpec.getMajorVersion();
        key[1] = (byte)parameterSpec.getMinorVersion();
        
        return new SecretKeySpec(key, __getString(1));
    }
    
    private static String __getString(int i) {
		return strings[i];
	}

	private static final String[] strings;

	// Decodes the string table; each character is XOR-masked with a five-value key
	static {
		String[] table = new String[4];
		String message = null;
		int index = 0;
		String encoded = "";
		int state = 3;
		while (true) {
			int current = state;
			char[] cs = encoded.toCharArray();
			for (int j = 0; j < cs.length; j++) {
				int mask;
				switch (j % 5) {
				case 0:
					mask = 103;
					break;
				case 1:
					mask = 72;
					break;
				case 2:
					mask = 66;
					break;
				case 3:
					mask = 36;
					break;
				default:
					mask = 11;
					break;
				}
				cs[j] = (char) (cs[j] ^ mask);
			}
			String decoded = new String(cs).intern();
			switch (current) {
			case 0:
				table[index] = decoded;
				index = 2;
				encoded = "";
				state = 1;
				continue;
			case 1:
				table[index] = decoded;
				index = 3;
				encoded = "";
				state = 2;
				continue;
			case 2:
				table[index] = decoded;
				break;
			case 3:
				message = decoded;
				encoded = "";
				state = -1;
				continue;
			default:
				table[index] = decoded;
				index = 1;
				encoded = "";
				state = 0;
				continue;
			}
			break;
		}
		initErrorMessage = message;
		strings = table;
	}

}

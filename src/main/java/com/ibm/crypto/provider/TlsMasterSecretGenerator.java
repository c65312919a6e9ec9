/*
 * Derives a 48-byte master secret from a premaster secret and the client and server randoms,
 * exposed through the JCE key generator interface. engineInit(params, random) must run first with
 * a TlsMasterSecretParameterSpec; the other init forms always throw. engineInit checks the key
 * format and the protocol version and stores them in fields that engineGenerateKey reads. For
 * version 0x0301 and up, or two named cipher cases, the bytes come from TlsPrf; otherwise from an
 * SSL 3.0-style nested digest loop. Message text comes from static tables built when the class
 * loads.
 */
package com.ibm.crypto.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11SecretKey;

import ibm.security.internal.spec.TlsMasterSecretParameterSpec;

import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds per-instance state from engineInit; a new spec replaces the old one, but
 * premasterConverted stays true once set.
 */
public final class TlsMasterSecretGenerator extends KeyGeneratorSpi {

    public TlsMasterSecretGenerator() {
		// Instances can only be made when the provider's verification check accepts this class.
		if (!IBMJCE.isVerified(getClass())) {
			throw new SecurityException(__getString(3));
		}
	}

    /**
     * Filled from the first decoded entry in the static block; shared by every rejected init form.
     */
    private static final String initErrorMessage;
	private TlsMasterSecretParameterSpec parameterSpec;
	/**
	 * Packs major into the high byte and minor into the low byte, so version 3.1 gives 0x0301.
	 */
	private int protocolVersion;
	/**
	 * Records that the premaster key needed re-wrapping, so engineGenerateKey wraps it again
	 * rather than storing the wrapped copy.
	 */
	private boolean premasterConverted = false;
	
    /**
     * Initializes this KeyGenerator.
     *
     * @param random the source of randomness for this generator
     */
    protected void engineInit(SecureRandom random) {
        // There are no default parameters, so initializing with only a random source cannot work.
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
    	
    	if (!(params instanceof TlsMasterSecretParameterSpec)) { 
    		throw new InvalidAlgorithmParameterException(initErrorMessage);
    	}
    	
        parameterSpec = (TlsMasterSecretParameterSpec)params;

        // A premaster key whose format differs from the expected one is accepted only when it is a
        // PKCS11SecretKey whose bytes can be re-wrapped.
        if (!__getString(0).equals(parameterSpec.getPremasterSecret().getFormat()))
        {
            SecretKey premasterSecret = parameterSpec.getPremasterSecret();

            if (premasterSecret instanceof PKCS11SecretKey) // only a PKCS#11 key is accepted in another format
            {
                try {
                    // Any exception while reading or re-wrapping the bytes, including a second
                    // format mismatch, becomes InvalidAlgorithmParameterException.
                    premasterSecret = new SecretKeySpec(premasterSecret.getEncoded(), premasterSecret.getAlgorithm());
                    if (!__getString(0).equals(premasterSecret.getFormat()))
                        throw new InvalidAlgorithmParameterException(__getString(2));
                } catch (Exception e) {
                    throw new InvalidAlgorithmParameterException(__getString(2));
                }
                premasterConverted = true;
            } else
                throw new InvalidAlgorithmParameterException(__getString(2));
        }
        // Example: major 3, minor 3 gives 0x0303 and is accepted; 3.4 gives 0x0304 and 2.0 gives
        // 0x0200, and both are rejected.
        protocolVersion = (parameterSpec.getMajorVersion() << 8) | parameterSpec.getMinorVersion();
        if (protocolVersion < 0x0300 || protocolVersion > 0x0303)
        {
            throw new InvalidAlgorithmParameterException(__getString(1));

        }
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
        // Guards against generating before a successful parameter init.
        if (parameterSpec == null) {
            throw new IllegalStateException(__getString(6));
        }
        
        SecretKey premasterSecret = parameterSpec.getPremasterSecret();
        // If premaster secret is converted, always use the converted Key which has the right encoded data
        if(premasterConverted && premasterSecret instanceof PKCS11SecretKey)
        {
            try {
                // If re-wrapping fails here, the original key from the spec is used as is.
                premasterSecret = new SecretKeySpec(premasterSecret.getEncoded(), premasterSecret.getAlgorithm());
            }
            catch (Exception e) {}
        }
        byte[] premaster = premasterSecret.getEncoded();
        int premasterMajor = -1;
        int premasterMinor = -1;
        // Only for this algorithm are the first two premaster bytes taken as its version, so the
        // key must then hold at least two bytes; otherwise both stay -1.
        if(premasterSecret.getAlgorithm().equals(__getString(4)))
        {
            // Masking with 0xff turns the signed byte into 0..255.
            premasterMajor = premaster[0] & 0x0ff;
            premasterMinor = premaster[1] & 0x0ff;
        }
        try {
            byte[] clientRandom = parameterSpec.getClientRandom();  
            byte[] serverRandom = parameterSpec.getServerRandom();
            String cipherObject = parameterSpec.getCipherName();
            byte[] masterSecret;

            // Versions 0x0301 and up always take the PRF path; version 0x0300 takes it only for
            // the two named cipher strings.
            if(protocolVersion>=0x0301 || cipherObject.toString().equals(__getString(9)) || cipherObject.toString().equals(__getString(8)))
            {
                byte[] concatenatedRandoms = TlsPrf.concatRandoms(clientRandom, serverRandom);
                if (protocolVersion>=0x0303)
                {
                    // Version 0x0303 passes the spec's PRF hash, hash length and block size;
                    // earlier versions use TlsPrf's default PRF.
                    masterSecret = TlsPrf.prf(premaster, TlsPrf.labelMasterSecret, concatenatedRandoms, 48, parameterSpec.getPRFHashAlg(), parameterSpec.getPRFHashLength(), parameterSpec.getPRFBlockSize());
                }
                else
                    masterSecret = TlsPrf.prf(premaster, TlsPrf.labelMasterSecret, concatenatedRandoms, 48);
            }
            else
            {
                // Three rounds of 16 bytes fill all 48 bytes.
                masterSecret = new byte[48];
                MessageDigest sha = MessageDigest.getInstance(__getString(7));
                MessageDigest md5 = MessageDigest.getInstance(__getString(5));

                // Holds the inner digest of each round, which then feeds the outer digest.
                byte[] shaBuf = new byte[20];
                for ( int i = 0; i < 3; i++) {
                    // Each round uses a different label, ssl3Labels[0] to [2], so the three
                    // 16-byte blocks differ.
                    md5.update(TlsPrf.ssl3Labels[i]);
                    md5.update(premaster);               
                    md5.update(clientRandom);
                    md5.update(serverRandom);
                    // digest(buf, off, len) also resets md5, so each round starts fresh; a length
                    // below the digest size raises DigestException.
                    md5.digest(shaBuf, 0, 20);
                    
                    sha.update(premaster);
                    sha.update(shaBuf);
                    // The offset i<<4 gives 0, 16 and 32, placing each round's 16 bytes in turn.
                    sha.digest(masterSecret, i<<4, 16);
                }
            }
            // The key carries the premaster version read above, or -1 for both parts.
            return new TlsMasterSecretKey(masterSecret, premasterMajor, premasterMinor);
        } catch (NoSuchAlgorithmException e) {
            // Lookup and digest failures are unchecked here because engineGenerateKey declares no
            // checked exceptions.
            throw new ProviderException(e);
        } catch (DigestException e) {
            throw new ProviderException(e);
        }
    }
    
    /**
     * Index must be 0..9; larger values throw ArrayIndexOutOfBoundsException.
     */
    private static String __getString(int i) {
		return strings[i];
	}

	private static final String[] strings;

	// Decodes the string table; each character is XOR-masked with a five-value key
	static {
		// Trace: state 9 stores the init message and moves to -1; the default case fills slot 0;
		// states 0 to 7 fill slots 1 to 8; state 8 fills slot 9 and breaks, so all ten slots are
		// set in order.
		String[] table = new String[10];
		String message = null;
		int index = 0;
		String encoded = "";
		int state = 9;
		while (true) {
			int current = state;
			char[] cs = encoded.toCharArray();
			for (int j = 0; j < cs.length; j++) {
				int mask;
				switch (j % 5) {
				case 0:
					mask = 35;
					break;
				case 1:
					mask = 72;
					break;
				case 2:
					mask = 85;
					break;
				case 3:
					mask = 110;
					break;
				default:
					mask = 96;
					break;
				}
				cs[j] = (char) (cs[j] ^ mask);
			}
			// Interning lets equal decoded strings share one instance.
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
				index = 4;
				encoded = "";
				state = 3;
				continue;
			case 3:
				table[index] = decoded;
				index = 5;
				encoded = "";
				state = 4;
				continue;
			case 4:
				table[index] = decoded;
				index = 6;
				encoded = "";
				state = 5;
				continue;
			case 5:
				table[index] = decoded;
				index = 7;
				encoded = "";
				state = 6;
				continue;
			case 6:
				table[index] = decoded;
				index = 8;
				encoded = "";
				state = 7;
				continue;
			case 7:
				table[index] = decoded;
				index = 9;
				encoded = "";
				state = 8;
				continue;
			case 8:
				table[index] = decoded;
				break;
			case 9:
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

    /**
     * Immutable holder for the derived bytes plus the premaster version; its algorithm and format
     * come from its own two-slot table.
     */
    private static final class TlsMasterSecretKey
    implements ibm.security.internal.interfaces.TlsMasterSecret
    {
    /**
     * Handed in by engineGenerateKey without a copy; getEncoded returns a clone so callers cannot
     * change the stored bytes.
     */
    private byte[] key; 
    
    /**
     * -1 when the premaster key's algorithm did not mark it as carrying a version.
     */
    private final int majorVersion;
    private final int minorVersion;
    TlsMasterSecretKey(byte[] key, int majorVersion, int minorVersion) {
        this.key = key;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }
    
    public int getMajorVersion()
    {
        return majorVersion;
    }
    
    public int getMinorVersion()
    {
        return minorVersion;
    }
    
    public String getAlgorithm() {
        // Reads this class's own table, not the outer class's table of the same name.
        return __getString(1);
    }

    public String getFormat() {
        return __getString(0);
    }

    public byte[] getEncoded() {
        return key.clone();
    }

    private static String __getString(int i) {
        return strings[i];
    }

    private static final String[] strings;

    // Decodes the string table; each character is XOR-masked with a five-value key
    static {
        // Default state fills slot 0, then state 0 fills slot 1 and stops.
        String[] table = new String[2];
        int index = 0;
        String encoded = "";
        int state = -1;
        while (true) {
            int current = state;
            char[] cs = encoded.toCharArray();
            for (int j = 0; j < cs.length; j++) {
                int mask;
                switch (j % 5) {
                case 0:
                    mask = 9;
                    break;
                case 1:
                    mask = 126;
                    break;
                case 2:
                    mask = 24;
                    break;
                case 3:
                    mask = 108;
                    break;
                default:
                    mask = 49;
                    break;
                }
                cs[j] = (char) (cs[j] ^ mask);
            }
            String decoded = new String(cs).intern();
            switch (current) {
            case 0:
                table[index] = decoded;
                break;
            default:
                table[index] = decoded;
                index = 1;
                encoded = "";
                state = 0;
                continue;
            }
            break;
        }
        strings = table;
    }
    }
}

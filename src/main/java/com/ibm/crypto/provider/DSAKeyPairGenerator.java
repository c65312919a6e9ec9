/*
 * Generates DSA key pairs from a modulus size and a set of domain parameters p, q and g kept in
 * instance fields. The initialize overloads check the size (512 to 2048, a multiple of 64) and
 * then either store the given parameters or clear them. generateKeyPair fills in missing
 * parameters from built-in sets or a freshly generated set, and picks a default random source if
 * none was given. It then derives the private value x from hashed random bytes reduced mod q and
 * computes the public value g^x mod p.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.DSAParams;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class generates DSA (Digital Signature Algorithm) key pairs.
 * (Public and private key pairs).  If no other parameters are specified,
 * this class assumes a modulus size of 2048 and uses some precomputed
 * primes.
 *
 * For modulus sizes without precomputed primes, this class generates the
 * parameters before generating the keys.
 */
public class DSAKeyPairGenerator extends KeyPairGenerator
	implements java.security.interfaces.DSAKeyPairGenerator {

    /**
     * Modulus size in bits; it chooses the built-in parameter set and the private value width,
     * with 2048 giving 256 bits and any other size 160.
     */
    private int keySize = 2048;
    private java.security.SecureRandom random;
    /**
     * Null means no parameters chosen yet; generateKeyPair then calls loadDefaultParams for the
     * current keySize.
     */
    private DSAParameterSpec params;
    private final static BigInteger TWO = BigInteger.valueOf(2);
    
    private static final String[] stringTable;
    
    static {
        // Built once at class load; other members index it, with entry 0 as the size-rejection
        // message, 1 as the provider name and 2 as the algorithm name given to the superclass and
        // the parameter generator.
        String[] s = new String[8];
        s[0] = decode("");
        s[1] = decode("");
        s[2] = decode("");
        s[3] = decode("");
        s[4] = decode("");
        s[5] = decode("");
        s[6] = decode("");
        s[7] = decode("");
        stringTable = s;
    }

    // XORs each character with a key that repeats every five characters
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 119;
                    break;
            }
            cs[i] = (char)(cs[i] ^ key);
        }
        return new String(cs).intern();
    }

    /**
     * Starts at 2048 bits with no random source, so params stay null and the first generateKeyPair
     * loads the built-in 2048-bit set.
     */
    public DSAKeyPairGenerator () {
        super(stringTable[2]);
        // make sure we have correct initial set of params set
        this.initialize (keySize, null);
    }

    // store the spec; keys are generated when generateKeyPair() is called
    public void initialize(AlgorithmParameterSpec params, java.security.SecureRandom random)
                throws InvalidAlgorithmParameterException {
        // we support only DSA
        this.params = (DSAParameterSpec) params;
        this.random = random;
    }


    /**
     * Clearing params makes the next generateKeyPair pick parameters matching the new size. For
     * example, 1024 is accepted, while 1000 (1000 % 64 = 40) and 3072 (above 2048) are rejected
     * and leave all fields unchanged.
     */
    public void initialize(int modulusSize, java.security.SecureRandom random) {
        if (modulusSize >= 512 && modulusSize <= 2048 && modulusSize % 64 == 0) {
            keySize = modulusSize;
	        this.random = random;
            params = null;
	        return;
    	} else {
            throw new InvalidParameterException(stringTable[0]);	
    	}
    }

    //
    // check out spec and set up model, loading the params for the key size
    // now unless genNewParams is set
    //
    public void initialize(int modulusSize, boolean genNewParams, java.security.SecureRandom random) {
        if (modulusSize >= 512 && modulusSize <= 2048 && modulusSize % 64 == 0) {
            keySize = modulusSize;
            // Clearing params defers the choice to generateKeyPair, which loads the same built-in
            // sets for 512, 768, 1024 and 2048 and generates a fresh set only for other sizes.
            if (genNewParams) {
                // params are set up when keys are generated
                params = null;
            } else {
                // we must use specified keysize and so load corresponding params
                loadDefaultParams();
                if (params == null) {
                    throw new InvalidParameterException(stringTable[4]);
                }
            }
            // random is stored only after the parameters are settled, so a rejected size leaves
            // the earlier random source in place.
            this.random = random;
            return;
        } else {
            throw new InvalidParameterException(stringTable[0]);
        }
    }

    //
    // Set this DSAKeyPairGenerator's params, and wait to gen keys until
    // generateKeyPair() is called.
    //
    public void initialize(DSAParams dsaParams, java.security.SecureRandom random) {
        if (dsaParams == null) {
            throw new InvalidParameterException(stringTable[5]);
        }

        // The size is taken from p's bit length, so a 1024-bit p sets keySize to 1024; a p of 1000
        // bits is rejected before any field changes.
        DSAParameterSpec cachedParams = new DSAParameterSpec(dsaParams.getP(),
                                                             dsaParams.getQ(),
                                                             dsaParams.getG());
        // This local shadows the field, so the field is written through this.keySize.
        int keySize = dsaParams.getP().bitLength();
        if (keySize >= 512 && keySize <= 2048 && keySize % 64 == 0) {
            this.keySize = keySize;
            this.params = cachedParams;
            this.random = random;
            return;
        } else {
            throw new InvalidParameterException(stringTable[0]);
        }
    }

    private BigInteger generatePrivateValue()
    {
    	BigInteger qParam = params.getQ();
    	int N, len;
    	byte buf[], buf2[];
        
        // N is the bit width of the random material: 256 for 2048-bit keys and 160 for every other
        // size, giving len = 32 or 20 bytes.
        if (keySize == 2048) {
            N = 256;
        } else {
            N = 160;
        }
        
        String algorithm = 
            (keySize == 2048 ? stringTable[7] :
             stringTable[6]);

    	len = N / 8;

    	buf = new byte[len];
    	random.nextBytes(buf);
    	buf2 = new byte[len];
    	random.nextBytes(buf2);
    	
    	// Two independent len-byte values are added as non-negative numbers. Their sum can reach
    	// 2^(N+1) - 2, so the mod reduces it back below 2^N.
    	BigInteger val = new BigInteger(1, buf).add(new BigInteger(1, buf2));
    	val = val.mod(TWO.pow(N));
    
        MessageDigest digest = null;
        try {
            // Checked lookup failures are rethrown unchecked, keeping only the message, because
            // generateKeyPair cannot throw checked exceptions.
            digest = MessageDigest.getInstance(algorithm, stringTable[1]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }
        // toByteArray gives the minimal two's-complement form, so the hashed input may be shorter
        // than len or carry a leading zero byte.
        buf = val.toByteArray();
	    digest.update(buf, 0, buf.length);
        buf2 = digest.digest();
            
        // The digest is read as a non-negative number and reduced mod q, so x lies in the range 0
        // to q - 1.
        BigInteger z = new BigInteger(1, buf2).mod(qParam);
	    
        return z;
    }
    
    private BigInteger computePublicValue(BigInteger priv)
    {
    	BigInteger pParam = params.getP();
    	BigInteger gParam = params.getG();

    	// The public value y = g^x mod p uses the same p and g that are stored in both keys.
    	BigInteger y = gParam.modPow(priv, pParam);
    	return y;
    }

    /**
     * Parameters are settled first because generatePrivateValue reads q and keySize, and
     * computePublicValue needs the private value x.
     */
    public KeyPair generateKeyPair() {
        // check if need to generate parameters and keys
        if (params == null) {
            loadDefaultParams();
        }
        //In the case where the SecureRandom is not initialised,
        //and no SecureRandom is provided, set a default SecureRandom.
        if(random == null){
            try {
                random = java.security.SecureRandom.getInstance(stringTable[3]);
            } catch (NoSuchAlgorithmException e) {
                random = new java.security.SecureRandom();
            }
        }
        // The private value is computed before the key objects are built, and the same x feeds
        // both the private key and computePublicValue.
        BigInteger x = generatePrivateValue();
        DSAPrivateKey privkey = null;
        try {
            privkey = new DSAPrivateKey(x, params.getP(), params.getQ(),
                                                           params.getG());
        } catch (Exception ikse) {           
        }
    	BigInteger y = computePublicValue(x);
    	DSAPublicKey pubkey = null;
        try {
            pubkey = new DSAPublicKey(y, params.getP(), params.getQ(),
                                                           params.getG());
        } catch (Exception ikse) {    
        }
        // Both keys share the p, q and g that were in params when this call began.
        return (new KeyPair(pubkey, privkey));
    }


    //
    // get DSA spec params for given keySize if set in DSAParameterGenerator
    //
    private void loadDefaultParams() {
        // For 512, 768, 1024 and 2048 bits the parameters come from DSAParameterGenerator's
        // constants, so keys of these sizes reuse fixed domain parameters across calls.
        switch(keySize) {
            case 512:
                params = new DSAParameterSpec(DSAParameterGenerator.hexConstantD,
                                              DSAParameterGenerator.hexConstantE,
                                              DSAParameterGenerator.hexConstantF);
                break;
            case 768:
                params = new DSAParameterSpec(DSAParameterGenerator.hexConstantG,
                                              DSAParameterGenerator.hexConstantH,
                                              DSAParameterGenerator.hexConstantI);
                break;
            case 1024:
                params = new DSAParameterSpec(DSAParameterGenerator.hexConstantJ,
                                              DSAParameterGenerator.hexConstantK,
                                              DSAParameterGenerator.hexConstantL);
                break;
            case 2048:
                params = new DSAParameterSpec(DSAParameterGenerator.hexConstantM,
                                              DSAParameterGenerator.hexConstantN,
                                              DSAParameterGenerator.hexConstantO);
                break;
            default:  // can't find built-in params so generate and use them
                AlgorithmParameterGenerator paramGen = null;
                try {
                    // Other valid sizes, such as 576, get a new parameter set from the generator,
                    // which is slower than using a built-in set.
                    paramGen = AlgorithmParameterGenerator.getInstance(stringTable[2], stringTable[1]);
                } catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException(e.getMessage());
                } catch (NoSuchProviderException e) {
                    throw new RuntimeException(e.getMessage());
                }
                // The generator is seeded with the current random field as it stands when this
                // method runs.
                paramGen.init(keySize, random);
                AlgorithmParameters algParams = paramGen.generateParameters();
                try {
                    // The generated parameters are converted to a DSAParameterSpec, and a
                    // conversion failure is raised as an Error.
                    params = algParams.getParameterSpec(DSAParameterSpec.class);
                } catch (InvalidParameterSpecException e) {
                    throw new Error();
                }
        }
    }
}

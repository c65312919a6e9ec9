/*
 * Implements a password-based CipherSpi that derives a Triple DES key and IV from a password and
 * an eight-byte salt with repeated MD5, then passes every data operation to an inner DESedeCipher.
 * The constructor runs a provider verification check and fixes the inner cipher's mode and
 * padding, and the two setters accept only those same settings. An init call must come first: it
 * fills the salt and iteration count fields, derives the key and initializes the inner cipher,
 * which update, doFinal, wrap and unwrap then use. Messages and algorithm names come from a string
 * table built when the class loads.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
  * This class implements password based encryption with MD5 and TripleDES.
  */


public final class PBEWithMD5AndTripleDESCipher extends CipherSpi {

    /**
     * Inner cipher that does all block work; each engineInit sets it up again with a freshly
     * derived key and IV.
     */
    protected DESedeCipher cipher;
    /**
     * Eight-byte salt from the last init, null until then; engineGetParameters reports it,
     * including any scrambling done during derivation.
     */
    protected byte[] salt;
    /**
     * MD5 rounds per salt half; an init without parameters keeps whatever value an earlier init
     * left, 10 at first.
     */
    protected int iterationCount = 10;
    
    public PBEWithMD5AndTripleDESCipher() throws NoSuchAlgorithmException,
    NoSuchPaddingException
    {
        super();
        // Refuses to build the cipher when the provider verification call fails for this class.
        if (!IBMJCE.isVerified(this.getClass()))
            throw new SecurityException(strings[11]);

        cipher = new DESedeCipher();
        // The mode and padding set here are the only ones engineSetMode and engineSetPadding
        // accept.
        cipher.engineSetMode(strings[10]);
        cipher.engineSetPadding(strings[9]);
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException
    {
        // A null mode is accepted and changes nothing; the comparison ignores case.
        if (mode != null && !mode.equalsIgnoreCase(strings[10]))
            throw new NoSuchAlgorithmException(strings[12] + mode);
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException
    {
        if (padding != null && !padding.equalsIgnoreCase(strings[9]))
            throw new NoSuchPaddingException(strings[14] + padding);
    }

    protected int engineGetBlockSize()
    {
	return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen)
    {
	return cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV()
    {
	return cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters()
    {
        // Before any init there is no salt, so no parameters can be reported.
        if(salt == null)
            return null;

        AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, 
	    iterationCount);
        AlgorithmParameters ap = null;
        try {
            // Lookup and init failures are rethrown unchecked, since this engine method declares
            // no checked exception.
            ap = AlgorithmParameters.getInstance(strings[3], strings[2]);
	} catch (NoSuchAlgorithmException exception) {
	    throw new RuntimeException(strings[1]);
	} catch (NoSuchProviderException exception) {
	    throw new RuntimeException(strings[1]);
	}
        try {
            ap.init(paramSpec);
	} catch (InvalidParameterSpecException exception) {
	    throw new RuntimeException(strings[0]);
	}
        return ap;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
    {
        // Decryption and unwrapping need the salt and count used when encrypting, so without
        // parameters they are refused; other modes continue with null parameters, which makes the
        // next overload draw a random salt.
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            throw new InvalidKeyException(strings[8]);

	} else {
            try {
                engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
	    } catch (InvalidAlgorithmParameterException exception) {
		throw new RuntimeException(exception.getMessage());
	    }
	}
    }

    protected void engineInit(int opmode, Key key, 
	AlgorithmParameterSpec params, SecureRandom random) 
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (opmode == Cipher.DECRYPT_MODE) {
            if (params == null) {
	        throw new InvalidAlgorithmParameterException(strings[8]); 
	    }
	}

        // The key's algorithm name, uppercased, must start with the same name used for the
        // parameters lookup.
        if (key == null ||
	    !key.getAlgorithm().toUpperCase().startsWith(strings[3])) {
            throw new InvalidKeyException(strings[7]);
	}

	byte[] password = key.getEncoded();

	// With no parameters, an eight-byte salt comes from the given random source and the iteration
	// count stays unchanged.
	if (params == null) {
	    salt = new byte[8];
	    random.nextBytes(salt);

	} else {
	    if (params instanceof PBEParameterSpec) {
	        salt = ((PBEParameterSpec)params).getSalt();
	        // Only eight-byte salts are accepted, because derivation splits the salt into two
	        // four-byte halves.
	        if (salt.length != 8) {
		    throw new InvalidAlgorithmParameterException(strings[5]); 
	        }
                iterationCount = ((PBEParameterSpec)params).getIterationCount();

	    } else {
	        throw new InvalidAlgorithmParameterException(strings[6]); 
	    }
	}

        MD5 md5 = new MD5();

        int s;
        // The loop stops at the first position where the halves differ, so s reaches 4 only when
        // all four pairs match.
        for (s = 0 ; s < 4; s++) {
            if (salt[s] != salt[s+4]) break;
        }

        // salt halves that are equal get scrambled before deriving
        if (s == 4) {
           // Works in place on the salt field; for example 1,2,3,4,1,2,3,4 becomes
           // 4,1,2,4,1,2,3,4.
           for (int i=0; i<2; i++) {
	       byte temp = salt[i];
	       salt[i] = salt[3-i];
	       salt[2] = temp;
	   }
        }

        byte[] digestBytes = null;
        IvParameterSpec iv = null;
        byte[] newPass = null;

        // each salt half is hashed with the password: the first digest gives
        // 16 key bytes, the second the last 8 key bytes and the IV
	for (int i=0; i<2; i++) {
            digestBytes = new byte[salt.length/2];

            System.arraycopy(salt, i*(salt.length/2), digestBytes, 0, 
		digestBytes.length);

            // Each round hashes the previous result followed by the password; the first round
            // starts from the four salt bytes, and later rounds start from the 16-byte MD5 digest.
            for (int j=0; j<iterationCount; j++) {
                md5.engineUpdate(digestBytes, 0, digestBytes.length);
                md5.engineUpdate(password, 0, password.length);
                digestBytes = md5.engineDigest();
            }

            if (i == 0) {
                newPass = new byte[24];

                System.arraycopy(digestBytes, 0, newPass, 0, 
	            digestBytes.length);

	    } else {
                // From the second digest, the first 8 bytes fill key positions 16 to 23, and the
                // IV is read from offset 8 with length 8, which is the digest's last 8 bytes.
                System.arraycopy(digestBytes, 0, newPass, digestBytes.length, 
	            digestBytes.length/2);
		iv = new IvParameterSpec(digestBytes, digestBytes.length-8, 
		    digestBytes.length-8);
	    }
	}

        // The encoded password is cleared once both digests are done.
        Arrays.fill(password, (byte) 0);

        Key genKey = new DESedeKey(newPass);
        // The inner cipher receives the 24-byte key and the derived IV, with opmode and random
        // passed through unchanged.
        cipher.engineInit(opmode, genKey, iv, random);
    }

    protected void engineInit(int opmode, Key key, 
	AlgorithmParameters params, SecureRandom random) 
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	AlgorithmParameterSpec paramSpec = null;
	if (params != null) {
	    try {
                // Only a PBEParameterSpec view is requested; parameters that cannot supply one are
                // reported as invalid.
                paramSpec = params.getParameterSpec(PBEParameterSpec.class);


            } catch (InvalidParameterSpecException exception) {
	        throw new InvalidAlgorithmParameterException(strings[13]);
	    }
	}
	
        // Null parameters stay null, so the spec overload decides between a random salt and
        // rejection.
        engineInit(opmode, key, paramSpec, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset,
								  int inputLen)
    {
	// This method and the other update and doFinal methods forward unchanged to the inner cipher
	// and depend on an earlier init.
	return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset,
							   int inputLen, byte[] output, int outputOffset) throws ShortBufferException
    {
	return cipher.engineUpdate(input, inputOffset, inputLen, 
	    output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset,
								   int inputLen) throws IllegalBlockSizeException,
	BadPaddingException
    {
	return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, 
	int inputLen, byte[] output, int outputOffset) 
    throws ShortBufferException, IllegalBlockSizeException,
	BadPaddingException
    {
	return cipher.engineDoFinal(input, inputOffset, inputLen, 
	    output, outputOffset);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException
    {
        // Reports 168 bits, three 56-bit DES keys, without examining the key.
        return 168;
    }

    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
    InvalidKeyException
    {
        byte[] wrappedKey = null;
	try {
            byte[] encoding = key.getEncoded();
            // Keys with no encoding cannot be wrapped; otherwise the encoding is encrypted in one
            // doFinal call, and a BadPaddingException there leaves the result null.
            if(encoding == null || encoding.length == 0)
	        throw new InvalidKeyException(strings[4]);
	    else
                wrappedKey = engineDoFinal(encoding, 0, encoding.length);
        } catch (BadPaddingException exception){}
        return wrappedKey;
    }

    protected Key engineUnwrap(byte[] wrappedKey, String algorithm,
							   int type) throws InvalidKeyException, NoSuchAlgorithmException
    {
        Key unwrappedKey = null;
        byte[] key_decoded = null;

	try {
            key_decoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
	}
	
	catch (BadPaddingException e) {
            // Padding failures and block size failures are both reported as an invalid wrapped
            // key.
            throw new InvalidKeyException();
	}
	
	catch (IllegalBlockSizeException e) {
	    throw new InvalidKeyException();
	}

        // The decrypted bytes are rebuilt according to the key type; any other type value returns
        // null.
        if (type == Cipher.PUBLIC_KEY) {
            unwrappedKey = ConstructKeys.createPublicKey(key_decoded, algorithm);

	} else if (type == Cipher.PRIVATE_KEY) {
            unwrappedKey = ConstructKeys.createPrivateKey(key_decoded, algorithm);

	} else if (type == Cipher.SECRET_KEY) {
            unwrappedKey = ConstructKeys.createSecretKey(key_decoded, algorithm);
        }
        return unwrappedKey;
    }

    private static final String[] strings;

    static {
        String[] encoded = {
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", ""
        };
        // Each table entry is decoded once at class load, and the indexes used above refer to this
        // order.
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // XORs each character with a repeating five-value pattern
    private static String decode(String value)
    {
        int[] pattern = {116, 101, 88, 78, 9};
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ pattern[i % 5]);
        }
        // The pattern index wraps every five characters, and the result is interned.
        return new String(chars).intern();
    }
}

/*
 * Password-based cipher provider that derives an RC2 key and IV from a password key and an 8-byte
 * salt, then hands all data processing to an internal RC2 instance. The constructor builds that
 * delegate, and one engineInit overload must run before update or doFinal. The key-and-random
 * overload and the AlgorithmParameters overload both funnel into the AlgorithmParameterSpec
 * overload, which generates or checks the salt, iterates a digest over passphrase plus salt, and
 * initialises the delegate. Salt and iteration count are kept in fields so engineGetParameters can
 * report them, wrap and unwrap reuse engineDoFinal, and messages and algorithm names come from a
 * string table built at class load.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class implements the Cipher algorithm
 * for the PBE with MD5 and RC2 algorithm.
 */
public final class PBEWithMD5AndRC2 extends CipherSpi
{
    /**
     * Set by every successful engineInit, either randomly generated or taken from the caller's
     * spec; stays null until then, which makes engineGetParameters return null.
     */
    protected byte salt[];
    /**
     * Number of digest rounds in key derivation; 10 unless a PBEParameterSpec supplies its own
     * count.
     */
    protected int iterationCount = 10;
    /**
     * Delegate that performs all block processing; its key and IV are replaced on each engineInit.
     */
    protected RC2 rc2 = null; 

    public PBEWithMD5AndRC2() throws 
        java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException
    {
	// Construction fails with a SecurityException unless IBMJCE accepts this class.
	if(!IBMJCE.isVerified(getClass()))
		throw new SecurityException(strings[2]);
        // The delegate is built with the same mode and padding names that engineSetMode and
        // engineSetPadding accept, so those setters only validate and never change behaviour.
        rc2 = new RC2(strings[1], strings[0]);
    }

    /**
     * Sets the mode of this cipher.
     */
    protected void engineSetMode(String mode) 
        throws java.security.NoSuchAlgorithmException
    {
        // A null mode is accepted silently; any other name must match the fixed mode
        // case-insensitively.
        if (mode != null)
            if (!mode.equalsIgnoreCase(strings[1])) 
                throw new java.security.NoSuchAlgorithmException(strings[15] + mode); 
    }    

    protected void engineSetPadding(String padding) 
        throws javax.crypto.NoSuchPaddingException
    {
        if (padding != null)
            if (!padding.equalsIgnoreCase(strings[0])) 
                throw new javax.crypto.NoSuchPaddingException(strings[5] + padding); 
    }

    protected int engineGetBlockSize()
    {
        return rc2.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen)
    {
        return rc2.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV()
    {
        return rc2.engineGetIV();
    }

    protected java.security.AlgorithmParameters engineGetParameters()
    {
        // Before any init there is no salt to describe, so no parameters object is produced.
        if(salt == null)
            return null;
        java.security.AlgorithmParameters params = null;
        javax.crypto.spec.PBEParameterSpec spec = new javax.crypto.spec.PBEParameterSpec(salt, iterationCount);
        try
        {
            params = java.security.AlgorithmParameters.getInstance(strings[8],
                                             strings[7]);            
        	} catch(java.security.NoSuchAlgorithmException e) { 
    		throw new RuntimeException(strings[6]);        	
    	} catch(java.security.NoSuchProviderException e) {
    		throw new RuntimeException(strings[6]);        	        
        }        
        try
        {
            params.init(spec);            
        } 
        catch(java.security.spec.InvalidParameterSpecException e)
        {
            throw new RuntimeException(strings[9]);            
        }        
        return params;
    }

    protected void engineInit(int opmode, java.security.Key key, java.security.SecureRandom random)
        throws java.security.InvalidKeyException
    {
        // Decryption needs the sender's salt and iteration count, which this overload cannot
        // supply, so those modes are rejected here.
        if(opmode == javax.crypto.Cipher.DECRYPT_MODE
            || opmode == Cipher.UNWRAP_MODE)
            throw new java.security.InvalidKeyException(strings[3]);        
        try
        {
            // Passing null params makes the spec overload generate a fresh random salt.
            engineInit(opmode, key, (java.security.spec.AlgorithmParameterSpec)null, random);            
        }
        catch(java.security.InvalidAlgorithmParameterException e)
        {
            throw new RuntimeException(e.getMessage());            
        } 
    }

    protected void engineInit(int opmode, java.security.Key key, java.security.spec.AlgorithmParameterSpec params, java.security.SecureRandom random)
        throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException
    {
        // With no params the salt would be random and could not match the one used to encrypt, so
        // decrypt and unwrap require params.
        if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            if(params == null)
                throw new java.security.InvalidAlgorithmParameterException(strings[3]);

        try
        {
            // check if key is null or of the wrong algorithm

            if (key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[8]))
                throw new java.security.InvalidKeyException(strings[13]);

            if (params == null) 
            {
                salt = new byte[8];
                // Uses the caller-supplied SecureRandom; the default iteration count is kept in
                // this branch.
                random.nextBytes(salt);
            } else if (params instanceof javax.crypto.spec.PBEParameterSpec) 
            {
                salt = ((javax.crypto.spec.PBEParameterSpec)params).getSalt();
                // Salt must be exactly 8 bytes; a 16-byte salt, for example, is rejected before
                // any key material is touched.
                if (salt.length != 8) 
                {
                    throw new java.security.InvalidAlgorithmParameterException(strings[11]);
                }
                iterationCount = ((javax.crypto.spec.PBEParameterSpec)params).getIterationCount();
            } else {
                throw new java.security.InvalidAlgorithmParameterException(strings[12]);
            }
              
            // Retrieve the unencrypted passphrase
            byte[] passphrase = key.getEncoded();

            // Concatenate the passphrase and the salt
            byte[] passAndSalt = new byte[passphrase.length+salt.length]; 
            // Buffer layout is passphrase then salt: a 5-byte passphrase gives a 13-byte buffer
            // with the salt at offsets 5 to 12.
            System.arraycopy(passphrase, 0, passAndSalt, 0, passphrase.length);
            // The passphrase copy is wiped once copied; its length is still used for the salt
            // offset below.
            Arrays.fill(passphrase, (byte)0);          

            System.arraycopy(salt, 0, passAndSalt, passphrase.length, salt.length);

            // Process the passphrase
            MessageDigest md = MessageDigest.getInstance(strings[14],
                                                         strings[7]);                
            byte[] result = passAndSalt;
            // Each round digests the previous round's output, the first round digesting passphrase
            // plus salt; with the default count this runs ten digest rounds.
            for (int i = 0 ; i < iterationCount ; i++) {
                md.update(result);
                result = md.digest();
            }
            
            Arrays.fill(passAndSalt, (byte)0);          

            // The whole digest output serves as key material, and bytes 8 to 15 of the same output
            // form the IV, so the digest must yield at least 16 bytes.
            RC2SecretKey rc2Key = new RC2SecretKey(result); 
            IvParameterSpec iv = new IvParameterSpec(result,8,8);            

            // The delegate is reinitialised with the derived key and IV in the caller's mode.
            rc2.engineInit(opmode, rc2Key, iv, random);                
        }  
        catch(java.security.NoSuchAlgorithmException e)
        {
            // Failure to obtain the digest is reported unchecked rather than as a key or parameter
            // error.
            throw new RuntimeException(e.getMessage());           
        } 
        catch(java.security.NoSuchProviderException e)
        {
            throw new RuntimeException(e.getMessage());        	
        }
    }

    protected void engineInit(int opmode, java.security.Key key, java.security.AlgorithmParameters params, java.security.SecureRandom random)
        throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException
    {
        java.security.spec.AlgorithmParameterSpec paramSpec = null;
        // A null AlgorithmParameters becomes a null spec, which then follows the same random-salt
        // and decrypt-rejection rules as the spec overload.
        if(params != null)
            try
            {
                paramSpec = params.getParameterSpec(javax.crypto.spec.PBEParameterSpec.class);                
            }
            catch(java.security.spec.InvalidParameterSpecException ex)
            {
                // Parameters that cannot be read back as a PBEParameterSpec are reported as
                // invalid algorithm parameters.
                throw new java.security.InvalidAlgorithmParameterException(strings[10]);                
            }
        engineInit(opmode, key, paramSpec, random);
    }


    protected byte[] engineUpdate(byte input[], int inputOffset, int inputLen)
    {
        return rc2.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte input[], int inputOffset, int inputLen, byte output[], 
            int outputOffset)
        throws javax.crypto.ShortBufferException
    {
        return rc2.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }
    
    protected byte[] engineDoFinal(byte input[], int inputOffset, int inputLen)
        throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException
    {
        return rc2.engineDoFinal(input, inputOffset, inputLen);
    }
    
    protected int engineDoFinal(byte input[], int inputOffset, int inputLen, byte output[], 
            int outputOffset)
        throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException
    {
        return rc2.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }


    protected int engineGetKeySize(java.security.Key key) throws java.security.InvalidKeyException
    {
        // Reports 128 for every key without inspecting it.
        return 128;
    }

    protected byte[] engineWrap(java.security.Key key) 
        throws javax.crypto.IllegalBlockSizeException, java.security.InvalidKeyException
    {
        byte[] encodedKey = null;
        try {
            encodedKey = key.getEncoded();
            // A key with no encoding, or an empty one, cannot be wrapped and is rejected.
            if (encodedKey == null || encodedKey.length == 0)
                throw new InvalidKeyException(strings[4]);
            // Wrapping is a single final encryption of the encoded key with the current key and
            // IV.
            return engineDoFinal(encodedKey,0,encodedKey.length); 
        } 
        catch (javax.crypto.BadPaddingException exc) {
            // A BadPaddingException from the delegate is reported as a null return rather than an
            // exception.
            return null;
        }               
    }


    protected java.security.Key engineUnwrap(
        byte[] wrappedKey,
        String wrappedKeyAlgorithm,
        int wrappedKeyType)
        throws  java.security.InvalidKeyException,
        java.security.NoSuchAlgorithmException
    {
        java.security.Key key = null;
        byte [] encodedKey = null;

        try { 
            // Both padding and block-size failures during decryption surface as
            // InvalidKeyException, so callers see one error type.
            encodedKey =  engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } 
        catch (javax.crypto.BadPaddingException exc) { 
            throw new java.security.InvalidKeyException();
        } 
        catch (javax.crypto.IllegalBlockSizeException exc) { 
            throw new java.security.InvalidKeyException();
        }

        // For a key type other than public, private or secret, key remains null and null is
        // returned.
        switch(wrappedKeyType){
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.createPublicKey(encodedKey, wrappedKeyAlgorithm);
            break;
        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.createPrivateKey(encodedKey, wrappedKeyAlgorithm);
            break;
        case Cipher.SECRET_KEY:
            key = ConstructKeys.createSecretKey(encodedKey, wrappedKeyAlgorithm);
            break;
        }
        return key;
    }


/**
 * Sixteen message and algorithm-name strings indexed throughout the class; filled once by the
 * static initializer below.
 */
private static final String strings[];

// Decodes the obfuscated string table
static {
	// Each loop pass converts the current source string into one interned string, stores it at
	// slot i, and uses the state k (the previous j) to choose the next slot and source; starting
	// with j = -1 sends the first pass to the default case.
	String astring[] = new String[16];
	String as[] = astring;
	int i = 0;
	String s = ""; //$NON-NLS-1$
	int j = -1;
	do
	{
		String s1 = s;
		String s2 = s1;
		int k = j;
		char ac[] = s2.toCharArray();
		int l = ac.length;
		int i1 = l;
		for (int j1 = 0; i1 > j1; j1++)
		{
			char c = ac[j1];
			char c1;
			// Each character is XORed with one of five fixed characters chosen by its position
			// modulo 5, so positions 0, 5 and 10 share the first, positions 1, 6 and 11 the
			// second, and so on.
			switch (j1 % 5)
			{
			case 0:
				c1 = ' ';
				break;

			case 1:
				c1 = 'y';
				break;

			case 2:
				c1 = 'S';
				break;

			case 3:
				c1 = '|';
				break;

			default:
				c1 = '\\';
				break;
			}
			ac[j1] = (char)(c ^ c1);
		}

		s1 = new String(ac);
		s2 = s1.intern();
		i1 = l;
		// Slot order: default stores slot 0 and moves to i = 1, j = 0; case n then stores slot n +
		// 1, until case 14 stores slot 15 and leaves the loop, so all sixteen slots are filled
		// once, in order.
		switch (k)
		{
		case 0:
			as[i] = s2;
			as = astring;
			i = 2;
			s = ""; //$NON-NLS-1$
			j = 1;
			continue;
			
		case 1:
			as[i] = s2;
			as = astring;
			i = 3;
			s = ""; //$NON-NLS-1$
			j = 2;
			continue;

		case 2:
			as[i] = s2;
			as = astring;
			i = 4;
			s = ""; //$NON-NLS-1$
			j = 3;
			continue;

		case 3:
			as[i] = s2;
			as = astring;
			i = 5;
			s = ""; //$NON-NLS-1$
			j = 4;
			continue;

		case 4:
			as[i] = s2;
			as = astring;
			i = 6;
			s = ""; //$NON-NLS-1$
			j = 5;
			continue;

		case 5:
			as[i] = s2;
			as = astring;
			i = 7;
			s = ""; //$NON-NLS-1$
			j = 6;
			continue;

		case 6:
			as[i] = s2;
			as = astring;
			i = 8;
			s = ""; //$NON-NLS-1$
			j = 7;
			continue;

		case 7:
			as[i] = s2;
			as = astring;
			i = 9;
			s = ""; //$NON-NLS-1$
			j = 8;
			continue;

		case 8:
			as[i] = s2;
			as = astring;
			i = 10;
			s = ""; //$NON-NLS-1$
			j = 9;
			continue;

		case 9:
			as[i] = s2;
			as = astring;
			i = 11;
			s = ""; //$NON-NLS-1$
			j = 10;
			continue;

		case 10:
			as[i] = s2;
			as = astring;
			i = 12;
			s = ""; //$NON-NLS-1$
			j = 11;
			continue;
			
		case 11:
			as[i] = s2;
			as = astring;
			i = 13;
			s = ""; //$NON-NLS-1$
			j = 12;
			continue;

		case 12:
			as[i] = s2;
			as = astring;
			i = 14;
			s = ""; //$NON-NLS-1$
			j = 13;
			continue;

		case 13:
			as[i] = s2;
			as = astring;
			i = 15;
			s = ""; //$NON-NLS-1$
			j = 14;
			continue;

		case 14:
			as[i] = s2;
			break;

		default:
			as[i] = s2;
			as = astring;
			i = 1;
			s = ""; //$NON-NLS-1$
			j = 0;
			continue;
		}
		// Reached only after case 14; every other case continues the loop.
		break;
	} while (true);
	// The table is published only after all sixteen slots are filled.
	strings = astring;
}
}

/*
 * Implements a password-based CipherSpi that turns a password key and an 8-byte salt into a DESKey
 * and IV by repeated hashing, then hands all block processing to an inner DESCipher. Cipher.init
 * reaches engineInit, which stores the salt and iteration count in fields and initialises the
 * inner cipher. Update, doFinal, wrap and unwrap then pass straight through to that cipher, so
 * init must come first. engineGetParameters reads the same salt and iteration count back out so
 * that a decrypting party can be initialised with them.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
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

public final class PBEWithMD5AndDESCipher
extends CipherSpi {

    /**
     * Does all the block work: block size, output size, IV, update and doFinal are forwarded to
     * it, and engineInit is what gives it a key.
     */
    protected DESCipher cipher;
    /**
     * Null until engineInit has chosen or accepted a salt, which engineGetParameters uses as its
     * test for initialisation; an accepted salt is 8 bytes long.
     */
    protected byte[]    salt;
    /**
     * Used when init gets no parameters, and overwritten only by an init with a PBEParameterSpec,
     * so a later parameterless init reuses the last count given rather than going back to 10.
     */
    protected int       iterationCount = 10;

// Instantiated reflectively by the provider framework - keep public
    public PBEWithMD5AndDESCipher()
    throws NoSuchAlgorithmException, NoSuchPaddingException {
        super();
        // The check runs before the inner cipher is built, so an unverified class fails with
        // SecurityException and never gets a DESCipher.
        if (!IBMJCE.isVerified(this.getClass()))
            throw new SecurityException(_getStr(14));
        // The mode and padding passed here are table entries 13 and 2, the same ones engineSetMode
        // and engineSetPadding accept, so the inner cipher is fixed to the only mode and padding
        // this class allows.
        cipher = new DESCipher(_getStr(13),_getStr(2));
    }

// Called by Cipher.getInstance() - protected
     protected void engineSetMode(String mode)
     throws NoSuchAlgorithmException {
         // A null mode is accepted; any other name must match entry 13 ignoring case. Nothing is
         // stored because the mode was fixed in the constructor.
         if ((mode != null) && !mode.equalsIgnoreCase(_getStr(13)))
             throw new NoSuchAlgorithmException(_getStr(12) + mode);
     }

// Called by Cipher.getInstance() - protected
     protected void engineSetPadding(String padding)
     throws NoSuchPaddingException {
         // Same rule as engineSetMode, checked against entry 2.
         if ((padding != null) && !padding.equalsIgnoreCase(_getStr(2)))
             throw new NoSuchPaddingException(_getStr(1) + padding);
     }

// Called by Cipher.getBlockSize() - protected
     protected int engineGetBlockSize() {
         return(cipher.engineGetBlockSize());
     }

// Called by Cipher.getOutputSize() - protected
     protected int engineGetOutputSize(int inputLen) {
         return (cipher.engineGetOutputSize(inputLen));
     }

// Called by Cipher.getIV() - protected
     protected byte[] engineGetIV() {
         return (cipher.engineGetIV());
     }

// Called by Cipher.getParameters() - protected
    protected AlgorithmParameters engineGetParameters() {
        // Have we been initialised yet?
        if (salt == null) {
            // Before any salt has been set there is nothing to report, so null is returned instead
            // of a parameter object.
            return null;
        }

        // Generate a suitable parameter object - it has parameters salt/itcount
        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt,
                                                             iterationCount);

        // Return algorithm parameters
        AlgorithmParameters params = null;
        try {
            // Entry 3 is also the prefix engineInit requires of the key algorithm, so the
            // parameters carry the same algorithm name as the keys this cipher accepts.
            params =
                  AlgorithmParameters.getInstance(_getStr(3),
                                                  _getStr(6));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(_getStr(5));
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(_getStr(5));
        }
        try {
            // A decrypting cipher given these parameters gets them back as a PBEParameterSpec in
            // the AlgorithmParameters overload of engineInit.
            params.init(pbeParamSpec);
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(_getStr(4));
        }

        return params;
    }

// Called by Cipher.init() - protected
    protected void engineInit(int mode,
                              Key key,
                              SecureRandom random)
    throws InvalidKeyException {
	// Without parameters a fresh random salt would be drawn, which could not match the salt used
	// to encrypt, so decrypt and unwrap are refused here.
	if (mode == Cipher.DECRYPT_MODE || mode == Cipher.UNWRAP_MODE) {
            throw new InvalidKeyException(_getStr(7));
        }
	try {
            // A null spec makes the main overload generate the salt and keep the current iteration
            // count.
            engineInit(mode, key, (AlgorithmParameterSpec)null, random);
	} catch (InvalidAlgorithmParameterException e) {
	    // should not happen, based on the above
	    throw new RuntimeException(e.getMessage());
	}
    }

// Called by Cipher.init() - protected
    protected void engineInit(int mode,
                              Key key,
                              AlgorithmParameterSpec params,
                              SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Decryption and unwrapping need the salt and iteration count
        if ((mode == Cipher.DECRYPT_MODE || mode == Cipher.UNWRAP_MODE) &&
            (params == null)) {
            throw new InvalidAlgorithmParameterException(_getStr(7));
        }

        try {
            // The key algorithm is upper-cased before the prefix test, so a lower- or mixed-case
            // name with the right prefix is accepted.
            if (key == null ||
                !key.getAlgorithm().toUpperCase().startsWith(_getStr(3))) {
                throw new InvalidKeyException(_getStr(11));
	    }

            byte[] dk; // derived key (passphrase+salt)
            if (params == null) {
                // Create salt ourselves
                salt = new byte[8];
                // random must be non-null on this path, since it is called directly.
                random.nextBytes(salt);
            } else {
                if (!(params instanceof PBEParameterSpec)) {
                    throw new InvalidAlgorithmParameterException(_getStr(10));
                }
                salt = ((PBEParameterSpec)params).getSalt();
                // Only an 8-byte salt passes; a 16-byte salt, for example, is rejected here before
                // any hashing.
                if (salt.length != 8) {
                    throw new InvalidAlgorithmParameterException(_getStr(9));
                }
                iterationCount = ((PBEParameterSpec)params).getIterationCount();
            }

            // Get derived key from passphrase
            byte[] passphraseBytes = key.getEncoded();
            // The hash input is the encoded key followed by the salt: a 5-byte password plus the
            // 8-byte salt gives a 13-byte buffer.
            byte[] passphraseAndSalt = new byte[passphraseBytes.length + salt.length];
            System.arraycopy(passphraseBytes,0,
                             passphraseAndSalt,0,
                             passphraseBytes.length);
            // The encoded-key copy is wiped as soon as it has been copied, and the combined buffer
            // is wiped after hashing.
            Arrays.fill(passphraseBytes,(byte)0);
            System.arraycopy(salt,0,
                             passphraseAndSalt,passphraseBytes.length,
                             salt.length);
            MessageDigest md = MessageDigest.getInstance(_getStr(8),
                                                         _getStr(6));
            dk = passphraseAndSalt;
            // Each round hashes the previous result: with the default count of 10, round one
            // hashes the 13-byte buffer from the example, rounds two to ten hash the previous
            // digest, and dk ends as the last digest.
            for (int i = 0; i < iterationCount; i++) {
                md.update(dk);
                dk = md.digest();
            }
            Arrays.fill(passphraseAndSalt,(byte)0);

            // Construct the required key and IV
            DESKey desKey = new DESKey(dk);
            // dk is handed whole to DESKey, while the IV is taken from bytes 8 to 15, so the
            // digest must supply at least 16 bytes.
            IvParameterSpec des_params = new IvParameterSpec(dk,8,8);

            // The caller's mode and random pass through unchanged, so the inner cipher decides
            // whether it encrypts or decrypts.
            cipher.engineInit(mode,desKey,des_params,random);
        } catch (NoSuchAlgorithmException e) {
            // A missing digest algorithm or provider becomes an unchecked exception rather than an
            // init failure the caller has to declare.
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

// Called by Cipher.init() - protected
    protected void engineInit(int mode,
                              Key key,
                              AlgorithmParameters params,
                              SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Convert to AlgorithmParameterSpec and invoke

        // Check for correct params
        PBEParameterSpec pbeParams = null;
        // A null object passes through as a null spec, which the main overload rejects for decrypt
        // and unwrap and otherwise treats as a request to generate a salt.
        if (params != null) {
            try {
                pbeParams = params.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                // Doesn't look like PBE parameters
                throw new InvalidAlgorithmParameterException(_getStr(0));
            }
        }

        engineInit(mode,key,pbeParams,random);
    }

// Called by Cipher.update() - protected
    protected byte[] engineUpdate(byte[] input,int inputOffset,int inputLen) {
        // No state is kept here; buffering and padding live in the inner cipher, which must
        // already be initialised.
        return (cipher.engineUpdate(input,inputOffset,inputLen));
    }

// Called by Cipher.update() - protected
    protected int engineUpdate(byte[] input,int inputOffset,
                               int inputLen,
                               byte[] output,int outputOffset) 
    throws ShortBufferException {
        return (cipher.engineUpdate(input,inputOffset,inputLen,
                                    output,outputOffset));
    }

// Called by Cipher.doFinal() - protected
    protected byte[] engineDoFinal(byte[] input,int inputOffset,int inputLen) 
    throws IllegalBlockSizeException, BadPaddingException {
        return (cipher.engineDoFinal(input,inputOffset,inputLen));
    }

// Called by Cipher.doFinal() - protected
    protected int engineDoFinal(byte[] input,int inputOffset,int inputLen,
                                byte[] output,int outputOffset) 
    throws ShortBufferException, 
        IllegalBlockSizeException, BadPaddingException {
        return (cipher.engineDoFinal(input,inputOffset,inputLen,
                                     output,outputOffset));
    }

// Called by Cipher.getKeySize() - protected
     protected int engineGetKeySize(Key key) throws InvalidKeyException {
         // 56 is returned for any key without looking at it.
         return (56);
     }

// Called by Cipher.wrap() - protected
    protected byte[] engineWrap(Key key)
            throws IllegalBlockSizeException, InvalidKeyException {
        byte[] result = null;
        
	try {
            // Wrapping is an ordinary encryption of the key's encoded bytes, so the cipher must
            // have been initialised for wrap; a key with no encoding is refused.
            byte[] encoded = key.getEncoded();
	    if (encoded == null || encoded.length == 0) {
		throw new InvalidKeyException(_getStr(15));
	    }
    
	    result = engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException e) {
        }
    
	return result;
    }

// Called by Cipher.unwrap() - protected
    protected Key engineUnwrap(byte[] wrappedKey,
            String wrappedKeyAlgorithm,
            int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] encoded = null;
        Key result = null;

        try {
            // The whole input is decrypted in one doFinal, and padding or length failures are
            // reported as InvalidKeyException, which unwrap's signature allows.
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }

        // The decrypted bytes are rebuilt by ConstructKeys according to the requested key type and
        // algorithm name.
        switch (wrappedKeyType) {
            case Cipher.SECRET_KEY:
                result =
                      ConstructKeys.createSecretKey(encoded, wrappedKeyAlgorithm);
                break;
            case Cipher.PRIVATE_KEY:
                result =
                      ConstructKeys.createPrivateKey(encoded, wrappedKeyAlgorithm);
                break;
            case Cipher.PUBLIC_KEY:
                result =
                      ConstructKeys.createPublicKey(encoded, wrappedKeyAlgorithm);
                break;
        }

        return result;
    }

 /**
  * Holds the 16 strings that _getStr returns by index; they are filled once when the class loads.
  */
 private static final String decodedStrings[] = new String[16];
        static {
            String encoded[] = {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
            };
            // Each entry is XORed with the repeating key 54, 32, 108, 95, 89
            for (int t = 0; t < decodedStrings.length; t++) {
                char c[] = encoded[t].toCharArray();
                // The XOR value depends on each character's position: position 7 gives 7 % 5 = 2
                // and so is XORed with 108.
                for (int i1 = c.length, i2 = 0; i1 > i2; i2++) {
                    int pos = i2;
                    c[pos] ^= (char)
                        (((i2 % 5 != 0) ?
                        ((i2 % 5 != 1) ?
                        ((i2 % 5 != 2) ?
                        ((i2 % 5 != 3) ? 89 : 95) : 108) : 32) : 54));
                }
                // Interning makes each decoded string the shared canonical instance.
                decodedStrings[t] = new String(c).intern();
            }
        }

        /**
         * Plain array lookup, so an index outside 0 to 15 throws ArrayIndexOutOfBoundsException.
         */
        private static String _getStr(int i1) {
            return decodedStrings[i1];
        }
}

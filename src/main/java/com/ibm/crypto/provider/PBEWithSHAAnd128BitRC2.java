/*
 * Adapts a password key to a CipherSpi. engineInit turns the key's encoded bytes, a salt and an
 * iteration count into a 16-byte RC2 key and an 8-byte IV through PBEKeyDerivation, then
 * initializes the held RC2 engine with them. All later update, doFinal, block-size, output-size
 * and IV calls go straight to that engine, so an init must come before them. The salt and count
 * kept in fields are what engineGetParameters reports, which lets a decryptor repeat the same
 * derivation. Wrap and unwrap run engineDoFinal over a key encoding, and every message text comes
 * from the strings table built by the static initializer.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * This class implements password based encryption with SHA and
 * 128 bit RC2.
 **/
public final class PBEWithSHAAnd128BitRC2 extends CipherSpi
{
    /**
     * Iteration count fed to the derivation. It starts at 10 and is replaced only when a
     * PBEParameterSpec is supplied, so an init without parameters uses whatever value is current.
     */
    protected int iterationCount = 10;
    /**
     * Salt of the latest init, either taken from the supplied spec or 8 fresh random bytes. It
     * stays null until the first init, and while it is null engineGetParameters returns null.
     */
    protected byte[] salt;
    /**
     * RC2 engine that does all the encryption work. It is created once in the constructor and
     * re-initialized with a newly derived key and IV by every engineInit.
     */
    protected RC2 cipher;

    /**
     * Constructor
     **/
    public PBEWithSHAAnd128BitRC2() throws NoSuchAlgorithmException,
    NoSuchPaddingException
    {
        // Construction fails with a SecurityException whenever IBMJCE.isVerified reports false for
        // this class, and this happens before any RC2 engine exists.
        if (!IBMJCE.isVerified(getClass()))
            throw new SecurityException (strings[11]);
        // The engine is built with strings[9] and strings[2]. These are the same entries that
        // engineSetMode and engineSetPadding accept, so the only mode and padding a caller may
        // request match what the engine actually uses.
        cipher = new RC2 (strings[9], strings[2]);
    }

    /**
     * Checks that the requested mode is the supported one
     **/
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // A null mode is accepted. Any other mode must equal strings[9], ignoring case, or the
        // exception message is strings[10] followed by the requested name.
        if (mode != null && !mode.equalsIgnoreCase(strings[9]))
            throw new NoSuchAlgorithmException (strings[10] + mode);
    }

    /**
     * Checks that the requested padding is the supported one
     **/
    protected void engineSetPadding (String padding)
        throws NoSuchPaddingException
    {
        // Same rule as the mode check: null or strings[2], ignoring case, passes, and anything
        // else fails with strings[3] plus the requested padding.
        if (padding != null && !padding.equalsIgnoreCase(strings[2]))
            throw new NoSuchPaddingException (strings[3] + padding);
    }


    /**
     * Returns Cipher block size
     **/
    protected int engineGetBlockSize() {
        return cipher.engineGetBlockSize();
    }

    /**
     * Returns output size of buffer
     **/
    protected int engineGetOutputSize (int inputLen) {
        return cipher.engineGetOutputSize (inputLen);
    }

    /**
     * Returns Initialization Vector.
     **/
    protected byte[] engineGetIV() {
        // After engineInit this is the IV derived with id 2, because that value is handed to the
        // RC2 engine inside an RC2ParameterSpec.
        return cipher.engineGetIV();
    }

    /**
     * Returns parameters used with this Cipher.
     **/
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;

        // A null salt means no init has run yet, so there are no parameters to report.
        if (salt == null)
            return null;

        // Packs the current salt and iteration count, the two values a decrypting side needs to
        // derive the same key and IV.
        PBEParameterSpec spec = new PBEParameterSpec (salt, iterationCount);
        try {
            // The lookup uses strings[4], the same entry engineInit requires as the key-algorithm
            // prefix, from provider strings[7]. Lookup failures are rethrown unchecked because
            // this method declares no checked exceptions.
            params =
                AlgorithmParameters.getInstance(strings[4], strings[7]);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException (strings[6]);                
        }
        catch (NoSuchProviderException e) {
            throw new RuntimeException (strings[6]);                
        }
        try {
            // A spec the parameters object refuses also becomes a RuntimeException, with message
            // strings[5].
            params.init(spec);
        }
        catch (InvalidParameterSpecException e) {
            throw new RuntimeException (strings[5]);
        }
        return params;
    }

    /**
     * Inits this Cipher with specified mode, key and source of randomness.
     * The key is expected to be an password based key.
     **/
    protected void engineInit (int opmode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        // Decryption and unwrapping need the encryptor's salt and count, which this overload
        // cannot receive. A fresh random salt would derive a different key, so these modes are
        // refused here.
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            throw new InvalidKeyException (strings[1]);
        try {
            // Delegates with a null spec, which makes the main init draw a new salt from random.
            // Its checked parameter exception is rethrown unchecked because this overload may only
            // throw InvalidKeyException.
            engineInit (opmode, key, (AlgorithmParameterSpec)null, random);
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException (e.getMessage());
        }
    }

    /**
     * Inits this Cipher with specified params and key and source of
     * randomness.  The key is expected to be an password based key.
     **/
    protected void engineInit (int opmode, Key key,
                               AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Without parameters a decryptor has no salt, so decrypt and unwrap modes require a spec.
        if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && 
            params == null)
            throw new InvalidAlgorithmParameterException (strings[1]);
            try {
                // A null key fails here before getAlgorithm is reached. Otherwise the upper-cased
                // algorithm name must start with strings[4], or the key is rejected with
                // strings[14].
                if (key == null ||
                    !key.getAlgorithm().toUpperCase().startsWith(strings[4]))
                    throw new InvalidKeyException (strings[14]);

                   // There are three cases. Null draws 8 salt bytes from random and keeps the
                   // current count; a PBEParameterSpec supplies both salt and count; any other
                   // spec type is rejected with strings[13].
                   if (params == null) {
                       salt = new byte[8];
                       random.nextBytes(salt);
                   } else if (params instanceof PBEParameterSpec) {
                       salt = ((PBEParameterSpec)params).getSalt();
                       iterationCount = ((PBEParameterSpec)params).getIterationCount();
                   } else
                       throw new InvalidAlgorithmParameterException (strings[13]);

                   // The key's encoding serves as the password bytes for the derivation.
                   byte[] ucs_pass = key.getEncoded();

            // convert each byte to a character
            // store in c array to free up the byte array
            // as we no longer need it anymore

                   char[] c = new char[ucs_pass.length];
                   // Each char holds only the low seven bits of its byte (byte & 0x7f); for
                   // example, byte 0x41 becomes 'A'.
                   for (int i = 0; i < c.length; i++) c[i] = (char) (ucs_pass[i] & 0x7f);

                   // The byte copy is zeroed once the chars have been filled, so the password does
                   // not remain in it.
                   java.util.Arrays.fill (ucs_pass, (byte) 0);

              // strings[12] is passed as the algorithm type to both derivation calls, so key and
              // IV come from the same scheme.
              String algorithmType = strings[12];
              // Id 1 with length 16 yields 16 bytes, a 128-bit RC2 key, which matches the 128
              // reported by engineGetKeySize.
              byte[] tmpKey =
                      PBEKeyDerivation.derive
                      ((byte)1, algorithmType, c, salt, iterationCount, 16);
              RC2SecretKey actualKey = new RC2SecretKey (tmpKey);

              // A second derivation with id 2 and length 8 reuses the same password, salt and
              // count to produce the IV. It therefore has to run before c is overwritten below.
              tmpKey =
                    PBEKeyDerivation.derive
                    ((byte)2, algorithmType, c, salt, iterationCount, 8);

           // c array not needed anymore so overwrite it
           java.util.Arrays.fill (c, (char) 0x20);

           // tmpKey has the actual IV now, not the key

           RC2ParameterSpec newparams = new RC2ParameterSpec (128, tmpKey);
           // The RC2ParameterSpec carries 128 effective key bits and the 8-byte IV. The engine is
           // initialized in the caller's opmode, and every later update or doFinal uses that
           // state.
           cipher.engineInit (opmode, actualKey, newparams, random);
            }
            catch (NoSuchAlgorithmException e) {
                // A missing algorithm during derivation is reported as an invalid key, since
                // engineInit may throw only key and parameter exceptions.
                throw new InvalidKeyException (e.toString());
            }
    }

    /**
     * Inits this Cipher with specified params and key and source of
     * randomness.  The key is expected to be an password based key.
     **/
    protected void engineInit (int opmode, Key key,
                               AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // A null AlgorithmParameters stays a null spec, so the spec overload's rules apply:
        // encryption gets a random salt and decryption is refused.
        PBEParameterSpec spec = null;
        if (params != null) {
            try {
                // Only a PBEParameterSpec view is accepted; parameters that cannot produce one
                // fail with strings[8].
                spec = params.getParameterSpec
                            (PBEParameterSpec.class);
            }
            catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException
                                                (strings[8]);
            }
        }
        engineInit (opmode, key, spec, random);
    }

    /**
     * Continue (a) Multiple Part Encryption or (b) Decryption Operation.
     **/
    protected byte[] engineUpdate (byte[] in, int inOffset, int inLen) {
        // Forwarding only: all four update and doFinal methods pass straight to the RC2 engine and
        // depend on a prior engineInit.
        return cipher.engineUpdate (in, inOffset, inLen);
    }

    /**
     * Continue a Multiple Part Encryption or Decryption Operation,
     * storing results in the output buffer.
     **/
    protected int engineUpdate (byte[] in, int inOffset, int inLen,
                                byte[] out, int outOffset)
        throws ShortBufferException
    {
        return cipher.engineUpdate (in, inOffset, inLen, out, outOffset);
    }

    /** finishes a multi-part transformation **/
    protected byte[] engineDoFinal (byte[] in, int inOffset, int inLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal (in, inOffset, inLen);
    }

    /**
     * finishes a multi-part transformation and stores
     * the result in the output buffer
     **/
    protected int engineDoFinal (byte[] in, int inOffset, int inLen,
                                 byte[] out, int outOffset)
        throws ShortBufferException, IllegalBlockSizeException,
    BadPaddingException
    {
        return cipher.engineDoFinal (in, inOffset, inLen, out, outOffset);
    }

    /** returns size in bits of key **/
    protected int engineGetKeySize (Key key) throws InvalidKeyException {
        // Fixed at 128 bits whatever key is passed, matching the 16-byte derived key.
        return 128;
    }

    /**
     * Wraps a key by encrypting its encoding.
     **/
    protected byte[] engineWrap (Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] bb = null;
        try {
            // A key with no encoding, or an empty one, cannot be wrapped and is rejected with
            // strings[0].
            byte[] encoded = key.getEncoded();
            if (encoded == null || encoded.length == 0) {
                    throw new InvalidKeyException (strings[0]);
                }
            // Wrapping is a single doFinal over the encoding, so the cipher must already have been
            // initialized, normally in WRAP_MODE.
            bb = engineDoFinal (encoded, 0, encoded.length);
        }
        catch (BadPaddingException e) {
        }
        return bb;
    }

    /** Unwraps a key by decrypting it and building a key of the given type. **/
    protected Key engineUnwrap (byte[] wrappedKey, String algorithmType,
                            int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        Key k = null;
        byte[] encoded;
        try {
            // The whole wrapped array is decrypted in one doFinal. Padding and block-size failures
            // both become an InvalidKeyException without a message.
            encoded = engineDoFinal (wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException e) {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException e) {
           throw new InvalidKeyException();
        }
        // ConstructKeys rebuilds the key for the given type and algorithm. A type other than the
        // three Cipher key constants leaves k null, and null is returned.
        switch (wrappedKeyType) {
            case Cipher.PUBLIC_KEY:
                k = ConstructKeys.createPublicKey(encoded, algorithmType);
                break;
            case Cipher.PRIVATE_KEY:
                k = ConstructKeys.createPrivateKey(encoded, algorithmType);
                break;
            case Cipher.SECRET_KEY:
                k = ConstructKeys.createSecretKey(encoded, algorithmType);
                break;
        }
        return k;
    }
    /**
     * Message and name table used throughout the class, read at fixed indexes and filled once by
     * the static initializer.
     */
    private static final String[] strings;
    static {
        // Each loop pass turns str into one entry: every char is XORed with a value chosen by its
        // position modulo 5, and the result is interned and stored at counter.
        String[] strs = new String[15];
        String str = "";
        int counter = 0, decodeoffset = -1;
        while (true) {
            char[] b = str.toCharArray();
            for (int i=0, c = b.length; i < c; i++) {
                int keymod = 0;
                switch (i%5) {
                  case 0: keymod = 50; break;
                  case 1: keymod = 79; break;
                  case 2: keymod = 73; break;
                  case 3: keymod = 77; break;
                  default: keymod = 120;
                }
                b[i] = (char) (b[i] ^ keymod);
            }
            String nextstr = new String(b).intern();
            // decodeoffset steps from -1 to 12, and each case stores the entry, advances counter
            // and continues. On the pass where no case matches, the final entry goes to index 14
            // and the loop ends, so all 15 slots are filled.
            switch (decodeoffset) {
             case -1: str = ""; decodeoffset = 0; strs[counter] = nextstr;
                      counter = 1; continue;
             case 0:  str = ""; decodeoffset = 1; strs[counter] = nextstr;
                      counter = 2; continue;
             case 1:  str = ""; decodeoffset = 2; strs[counter] = nextstr;
                      counter = 3; continue;
             case 2:  str = ""; decodeoffset = 3; strs[counter] = nextstr;
                      counter = 4; continue;
             case 3:  str = ""; decodeoffset = 4; strs[counter] = nextstr;
                      counter = 5; continue;
             case 4:  str = ""; decodeoffset = 5; strs[counter] = nextstr;
                      counter = 6; continue;
             case 5:  str = ""; decodeoffset = 6; strs[counter] = nextstr;
                      counter = 7; continue;
             case 6:  str = ""; decodeoffset = 7; strs[counter] = nextstr;
                      counter = 8; continue;
             case 7:  str = ""; decodeoffset = 8; strs[counter] = nextstr;
                      counter = 9; continue;
             case 8: str = ""; decodeoffset = 9; strs[counter] = nextstr;
                      counter = 10; continue;
             case 9: str = ""; decodeoffset = 10; strs[counter] = nextstr;
                      counter = 11; continue;
             case 10: str = ""; decodeoffset = 11; strs[counter] = nextstr;
                      counter = 12; continue;
             case 11: str = ""; decodeoffset = 12; strs[counter] = nextstr;
                      counter = 13; continue;
             case 12: str = ""; decodeoffset = 13; strs[counter] = nextstr;
                      counter = 14; continue;
            }
            strs[counter] = nextstr;
            break;
        }
        // The field is assigned only after every slot has been set.
        strings = strs;
    }
}

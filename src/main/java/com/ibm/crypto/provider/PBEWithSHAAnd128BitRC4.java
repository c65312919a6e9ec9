/*
 * Adapts a password key to RC4. engineInit derives 16 bytes from the key's encoded bytes, a salt
 * and an iteration count through PBEKeyDerivation and initializes the held RC4 engine with them as
 * its key. No IV is derived, and mode and padding can never be set. Update, doFinal and size
 * queries are forwarded to the engine, so an init must come first. The salt and count kept in
 * fields feed engineGetParameters so that a decryptor can repeat the derivation. Wrap and unwrap
 * run engineDoFinal over a key encoding, and messages come from the strings table built in the
 * static initializer.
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

/**
 * This class implements password based encryption with SHA and
 * 128 bit RC4.
 **/
public final class PBEWithSHAAnd128BitRC4 extends CipherSpi
{
    /**
     * Iteration count used by the derivation. It starts at 10 and changes only when a
     * PBEParameterSpec supplies a new one, so inits without parameters keep the current value.
     */
    protected int iterationCount = 10;
    /**
     * Salt from the latest init. It stays null until then, which is the signal engineGetParameters
     * uses to return null.
     */
    protected byte[] salt;
    /**
     * RC4 engine that performs the encryption. It is created once and re-keyed by each engineInit.
     */
    protected RC4 cipher;

    /**
     * Constructor
     **/
    public PBEWithSHAAnd128BitRC4() throws NoSuchAlgorithmException,
    NoSuchPaddingException
    {
        // Construction is refused with a SecurityException whenever IBMJCE.isVerified returns
        // false for this class.
        if (!IBMJCE.isVerified(getClass()))
            throw new SecurityException (strings[1]);
        cipher = new RC4();
    }

    /**
     * The mode cannot be set
     **/
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Unconditional: every call fails with strings[12], including a null mode.
        throw new NoSuchAlgorithmException(strings[12]);
    }

    /**
     * The padding cannot be set
     **/
    protected void engineSetPadding (String padding)
        throws NoSuchPaddingException
    {
        // Likewise unconditional: any padding request, null included, fails with strings[3].
        throw new NoSuchPaddingException (strings[3]);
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
        // Reported directly by the engine; this class's init passes no IV to it.
        return cipher.engineGetIV();
    }

    /**
     * Returns parameters used with this Cipher.
     **/
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;

        // Before any init there is no salt, so there are no parameters to return.
        if (salt == null)
            return null;

        // Captures the salt and count that a decryptor must supply to re-derive the same 16-byte
        // key.
        PBEParameterSpec spec = new PBEParameterSpec (salt, iterationCount);
        try {
            // The lookup uses strings[6], which is also the key-algorithm prefix required by
            // engineInit, from provider strings[5]. Failures become unchecked RuntimeExceptions
            // because the method declares no checked exceptions.
            params =
                AlgorithmParameters.getInstance(strings[6], strings[5]);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException (strings[4]);                
        }
        catch (NoSuchProviderException e) {
            throw new RuntimeException (strings[4]);                
        }
        try {
            params.init(spec);
        }
        catch (InvalidParameterSpecException e) {
            // A spec the parameters object refuses is likewise rethrown unchecked, with
            // strings[7].
            throw new RuntimeException (strings[7]);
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
        // A salt generated here could never match the encryptor's, so decrypt and unwrap modes are
        // refused when no parameters can be given.
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            throw new InvalidKeyException (strings[2]);
        try {
            // A null spec makes the main init draw a fresh salt. Its checked parameter exception
            // is wrapped because this overload may throw only InvalidKeyException.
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
        // Decrypt and unwrap modes need the encryptor's salt, so a null spec is rejected for them.
        if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && 
            params == null)
            throw new InvalidAlgorithmParameterException (strings[2]);
            try {
                // A null key is caught before getAlgorithm is called. Otherwise the upper-cased
                // algorithm name must begin with strings[6], or the key fails with strings[11].
                if (key == null ||
                    !key.getAlgorithm().toUpperCase().startsWith(strings[6]))
                    throw new InvalidKeyException (strings[11]);

                   // Null parameters draw 8 random salt bytes and keep the current count; a
                   // PBEParameterSpec provides both values; any other spec type fails with
                   // strings[10].
                   if (params == null) {
                       salt = new byte[8];
                       random.nextBytes(salt);
                   } else if (params instanceof PBEParameterSpec) {
                       salt = ((PBEParameterSpec)params).getSalt();
                       iterationCount = ((PBEParameterSpec)params).getIterationCount();
                   } else
                       throw new InvalidAlgorithmParameterException (strings[10]);

                   // The password bytes are the key's encoding.
                   byte[] ucs_pass = key.getEncoded();

            // convert each byte to a character
            // store in c array to free up the byte array
            // as we no longer need it anymore

                   char[] c = new char[ucs_pass.length];
                   // Each char is the byte masked with 0x7f, keeping its low seven bits; for
                   // example, byte 0x41 gives 'A'.
                   for (int i = 0; i < c.length; i++) c[i] = (char) (ucs_pass[i] & 0x7f);

                   // The byte array is zeroed as soon as the chars are filled, so it no longer
                   // holds the password.
                   java.util.Arrays.fill (ucs_pass, (byte) 0);

              // strings[9] is handed to the derivation as its algorithm type.
              String algorithmType = strings[9];
              // Only one derivation runs: id 1 with length 16 gives the 128-bit RC4 key that
              // engineGetKeySize reports. It must happen before c is overwritten.
              byte[] tmpKey =
                      PBEKeyDerivation.derive
                      ((byte)1, algorithmType, c, salt, iterationCount, 16);

           // c array not needed anymore so overwrite it
           java.util.Arrays.fill (c, (char) 0x20);

           // The derived bytes become the RC4 key, and the engine is initialized in the caller's
           // opmode with no parameter spec.
           RC4SecretKey actualKey = new RC4SecretKey (tmpKey);
           cipher.engineInit (opmode, actualKey, random);
            }
            catch (NoSuchAlgorithmException e) {
                // A derivation algorithm that cannot be found is reported as an invalid key.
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
        // A null AlgorithmParameters passes on as a null spec, so encryption gets a random salt
        // and decryption is refused.
        PBEParameterSpec spec = null;
        if (params != null) {
            try {
                // The parameters must yield a PBEParameterSpec, or init fails with strings[8].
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
        // The update and doFinal methods only forward to the RC4 engine, so they work only after
        // engineInit has keyed it.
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
        // Always 128 bits, independent of the key argument, matching the 16 derived bytes.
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
            // A null or empty encoding cannot be wrapped and is rejected with strings[0].
            byte[] encoded = key.getEncoded();
            if (encoded == null || encoded.length == 0) {
                    throw new InvalidKeyException (strings[0]);
                }
            // The encoding is encrypted in one doFinal, which requires a prior init, normally in
            // WRAP_MODE.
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
            // Decrypts the full wrapped array at once. Padding or block-size errors are turned
            // into a message-less InvalidKeyException.
            encoded = engineDoFinal (wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException e) {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException e) {
           throw new InvalidKeyException();
        }
        // The key is rebuilt by ConstructKeys according to its type. Any value other than
        // PUBLIC_KEY, PRIVATE_KEY or SECRET_KEY returns null.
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
     * Table of messages and names read at fixed indexes across the class, filled once at class
     * load.
     */
    private static final String[] strings;
    static {
        // Each pass XORs every char of str with a value picked by its index modulo 5, then interns
        // the result and stores it at counter.
        String[] strs = new String[13];
        String str = "";
        int counter = 0, decodeoffset = -1;
        while (true) {
            char[] b = str.toCharArray();
            for (int i=0, c = b.length; i < c; i++) {
                int keymod = 0;
                switch (i%5) {
                  case 0: keymod = 16; break;
                  case 1: keymod = 61; break;
                  case 2: keymod = 103; break;
                  case 3: keymod = 8; break;
                  default: keymod = 115;
                }
                b[i] = (char) (b[i] ^ keymod);
            }
            String nextstr = new String(b).intern();
            // decodeoffset runs from -1 to 10, each case storing an entry and advancing. When no
            // case matches, the last entry lands at index 12 and the loop breaks, so all 13 slots
            // are filled.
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
             case 6: str = ""; decodeoffset = 7; strs[counter] = nextstr;
                      counter = 8; continue;
             case 7: str = ""; decodeoffset = 8; strs[counter] = nextstr;
                      counter = 9; continue;
             case 8: str = ""; decodeoffset = 9; strs[counter] = nextstr;
                      counter = 10; continue;
             case 9: str = ""; decodeoffset = 10; strs[counter] = nextstr;
                      counter = 11; continue;
             case 10: str = ""; decodeoffset = 11; strs[counter] = nextstr;
                      counter = 12; continue;
            }
            strs[counter] = nextstr;
            break;
        }
        // The table is published only after every slot has been assigned.
        strings = strs;
    }
}

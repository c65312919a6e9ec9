/*
 * Provides a password-based cipher that derives an RC2 key and IV from a password and an 8-byte
 * salt, then hands all data processing to an inner RC2 instance. A static block first fills a
 * 16-entry table of interned strings that supplies algorithm names, provider names and exception
 * messages by index. Callers must initialise through one of the engineInit overloads before
 * processing data: initialisation sets the salt and iteration count, hashes the password with the
 * salt, and initialises the inner cipher. The update, final, block-size, output-size and IV
 * methods all just forward to that inner cipher.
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

public final class PBEWithSHA1AndRC2 extends CipherSpi
{
    /**
     * Number of hash rounds used to derive the key; it stays at 10 unless a PBEParameterSpec
     * supplies another value.
     */
    protected int iterationCount = 10;
    /**
     * Salt from the last initialisation, either random or taken from the parameters; while it is
     * null, engineGetParameters returns null.
     */
    protected byte[] salt;
    /**
     * Inner RC2 engine created by the constructor; every data operation and the IV come from it.
     */
    protected RC2 cipher;
    /**
     * Indexed by the other methods for names and messages; the static block fills all 16 slots
     * before any instance exists.
     */
    static private final String stringTable[] = new String[16];

    static {
        int i = -1; // start state, handled by the default branch

        int index = 0;
        String[] table = stringTable;
        char[] cipher = "".toCharArray();

        // Each pass decodes one char array into one string and stores it; the switch on i then
        // picks the next slot and source, so sixteen passes fill indexes 0 through 15 in order.
        decode:
        while (true) {
            // Each char is XORed in place with a key that repeats every five positions.
            for (int j = 0, len = cipher.length; j < len; j++) {
                cipher[j] ^= switch (j % 5) {
                    case 0  -> 37;
                    case 1  -> 53;
                    case 2  -> 13;
                    case 3  -> 88;
                    default -> 121;
                };
            }

            // Interning lets identical decoded strings share one instance.
            String s = new String(cipher).intern();

            // The first pass has i at -1 and falls to the default branch, which stores slot 0;
            // case k then stores slot k+1, so case 13 stores slot 14.
            switch (i) {
                case 0 -> {
                    table[index] = s;
                    table = stringTable;
                    index = 2;
                    cipher = "".toCharArray();
                    i = 1;
                }
                case 1 -> {
                    table[index] = s;
                    table = stringTable;
                    index = 3;
                    cipher = "".toCharArray();
                    i = 2;
                }
                case 2 -> {
                    table[index] = s;
                    table = stringTable;
                    index = 4;
                    cipher = "".toCharArray();
                    i = 3;
                }
                case 3 -> {
                    table[index] = s;
                    table = stringTable;
                    index = 5;
                    cipher = "".toCharArray();
                    i = 4;
                }
                case 4 -> {
                    table[index] = s;
                    table = stringTable;
                    index = 6;
                    cipher = "".toCharArray();
                    i = 5;
                }
                case 5 -> {
                    table[index] = s;
                    table = stringTable;
                    index = 7;
                    cipher = "".toCharArray();
                    i = 6;
                }
                case 6 -> {
                    table[index] = s;
                    table = stringTable;
                    index = 8;
                    cipher = "".toCharArray();
                    i = 7;
                }
                case 7 -> {
                    table[index] = s;
                    table = stringTable;
                    index = 9;
                    cipher = "".toCharArray();
                    i = 8;
                }
                case 8 -> {
                    table[index] = s;
                    table = stringTable;
                    index = 10;
                    cipher = "".toCharArray();
                    i = 9;
                }
                case 9 -> {
                    table[index] = s;
                    table = stringTable;
                    index = 11;
                    cipher = "".toCharArray();
                    i = 10;
                }
                case 10 -> {
                    table[index] = s;
                    table = stringTable;
                    index = 12;
                    cipher = "".toCharArray();
                    i = 11;
                }
                case 11 -> {
                    table[index] = s;
                    table = stringTable;
                    index = 13;
                    cipher = "".toCharArray();
                    i = 12;
                }
                case 12 -> {
                    table[index] = s;
                    table = stringTable;
                    index = 14;
                    cipher = "".toCharArray();
                    i = 13;
                }
                case 13 -> {
                    table[index] = s;
                    table = stringTable;
                    index = 15;
                    cipher = "".toCharArray();
                    i = 14;
                }
                // The last state stores slot 15 and leaves the labelled loop, ending the block.
                case 14 -> {
                    table[index] = s;
                    break decode;
                }
                default -> {
                    table[index] = s;
                    index = 1;
                    table = stringTable;
                    cipher = "".toCharArray();
                    i = 0;
                }
            }
        }
    }

    /**
     * Throws SecurityException when IBMJCE.isVerified rejects this class; otherwise it builds the
     * inner RC2 with table entries 12 and 9.
     */
    public   PBEWithSHA1AndRC2() throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        super();

        if (IBMJCE.isVerified(getClass()) == false)
            throw new SecurityException(PBEWithSHA1AndRC2.stringTable[15]);

        // engineSetMode and engineSetPadding check against these same two entries, so they accept
        // only the mode and padding the inner cipher was built with.
        cipher = new RC2(PBEWithSHA1AndRC2.stringTable[12],
                         PBEWithSHA1AndRC2.stringTable[9]);
    }


    /**
     * A null mode, or one matching entry 12 in any case, is accepted and changes nothing; any
     * other mode throws, with the mode appended to the message.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException
    {
        if ((mode != null) && !mode.equalsIgnoreCase(PBEWithSHA1AndRC2.stringTable[12]))
            throw new NoSuchAlgorithmException(PBEWithSHA1AndRC2.stringTable[11] +
                                               mode);
    }


    /**
     * Works like engineSetMode: null or a case-insensitive match of entry 9 passes, and any other
     * padding throws.
     */
    protected void engineSetPadding(String padding) throws NoSuchPaddingException
    {
        if ((padding != null) && !padding.equalsIgnoreCase(PBEWithSHA1AndRC2.stringTable[9]))
            throw new NoSuchPaddingException(PBEWithSHA1AndRC2.stringTable[8] +
                                             padding);
    }


    protected int engineGetBlockSize()
    {
        return (cipher.engineGetBlockSize());
    }


    protected int engineGetOutputSize(int inputLen)
    {
        return (cipher.engineGetOutputSize(inputLen));
    }


    protected byte[] engineGetIV()
    {
        return (cipher.engineGetIV());
    }


    /**
     * Returns the salt and iteration count that init used, so a decrypting peer can rebuild the
     * same key and IV.
     */
    protected AlgorithmParameters engineGetParameters()
    {
        if (salt == null)
            return null;

        PBEParameterSpec spec = new PBEParameterSpec(salt, iterationCount);
        AlgorithmParameters params = null;

        try
        {
            // Uses the same algorithm entry 6 that engineInit requires as the key-algorithm
            // prefix; failures become unchecked exceptions because this method declares none.
            params = AlgorithmParameters.getInstance(PBEWithSHA1AndRC2.stringTable[6],
                                                     PBEWithSHA1AndRC2.stringTable[4]);
        }
        catch (NoSuchAlgorithmException nsae)
        {
            throw new RuntimeException(PBEWithSHA1AndRC2.stringTable[14]);
        }
        catch (NoSuchProviderException nspe)
        {
            throw new RuntimeException(PBEWithSHA1AndRC2.stringTable[14]);
        }

        try
        {
            params.init(spec);
        }
        catch (InvalidParameterSpecException ipse)
        {
            throw new RuntimeException(PBEWithSHA1AndRC2.stringTable[13]);
        }

        return params;
    }


    /**
     * Decrypt and unwrap modes are refused here, because without parameters the random salt could
     * not match the one used to encrypt.
     */
    protected void engineInit(int cipherMode, Key key, SecureRandom random) throws InvalidKeyException
    {
        if ((cipherMode == Cipher.DECRYPT_MODE) || (cipherMode == Cipher.UNWRAP_MODE))
            throw new InvalidKeyException(PBEWithSHA1AndRC2.stringTable[0]);

        try
        {
            engineInit(cipherMode, key, (AlgorithmParameterSpec) null, random);
        }
        catch (InvalidAlgorithmParameterException iape)
        {
            throw new RuntimeException(iape.getMessage());
        }
    }


    /**
     * Derives the key and IV from the password and salt, then initialises the inner RC2 with them.
     */
    protected void engineInit(int cipherMode, Key key,
                              AlgorithmParameterSpec params,
                              SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Decryption needs the encrypting side's salt and count, so a null spec is only allowed
        // for encrypt and wrap.
        if (((cipherMode == Cipher.DECRYPT_MODE) || (cipherMode == Cipher.UNWRAP_MODE)) && (params == null))
            throw new InvalidAlgorithmParameterException(PBEWithSHA1AndRC2.stringTable[0]);

        try
        {
            // The key's algorithm, upper-cased, must start with table entry 6; a null key fails
            // the same check.
            if ((key == null) || !(key.getAlgorithm().toUpperCase().startsWith(PBEWithSHA1AndRC2.stringTable[6])))
                throw new InvalidKeyException(PBEWithSHA1AndRC2.stringTable[5]);

            if (params == null)
            {
                // no parameters given, generate a random salt
                salt = new byte[8];
                // With no parameters the caller's SecureRandom supplies the salt, and the
                // iteration count keeps its current value.
                random.nextBytes(salt);
            }
            else
            {
                if (!(params instanceof PBEParameterSpec))
                    throw new InvalidAlgorithmParameterException(PBEWithSHA1AndRC2.stringTable[3]);

                salt = ((PBEParameterSpec) params).getSalt();

                // Only an 8-byte salt is accepted; any other length throws before the count is
                // read.
                if (salt.length != 8)
                    throw new InvalidAlgorithmParameterException(PBEWithSHA1AndRC2.stringTable[2]);

                iterationCount = ((PBEParameterSpec) params).getIterationCount();
            }

            // Password bytes are placed first and salt bytes after them; for example, a 5-byte
            // password and 8-byte salt give a 13-byte buffer.
            byte[] password = key.getEncoded();
            byte[] in = new byte[password.length + salt.length];

            // get password and salt as bytes
            System.arraycopy(password, 0, in, 0, password.length);
            Arrays.fill(password, (byte) 0); // clear out the temp password
            System.arraycopy(salt, 0, in, password.length, salt.length);

            MessageDigest hash = MessageDigest.getInstance(PBEWithSHA1AndRC2.stringTable[1],
                                                           PBEWithSHA1AndRC2.stringTable[4]);

            // produce the key
            byte[] derived = in;
            // The first round hashes password plus salt, and each later round hashes the previous
            // digest; with the default count of 10 the result is the 10th digest.
            for (int i = 0; i < iterationCount; i++)
            {
                hash.update(derived);
                derived = hash.digest();
            }

            Arrays.fill(in, (byte) 0); // clear out the password and salt buffer

            // The whole final digest becomes the RC2 key.
            RC2SecretKey skey = new RC2SecretKey(derived);
            // Digest bytes 8 to 15 form the 8-byte IV, so the digest must be at least 16 bytes
            // long; these bytes also belong to the key.
            IvParameterSpec iv_params = new IvParameterSpec(derived, 8, 8);

            // The inner cipher receives the caller's mode and SecureRandom unchanged.
            cipher.engineInit(cipherMode, skey, iv_params, random);
        }
        catch (NoSuchAlgorithmException nsae)
        {
            throw new RuntimeException(nsae.getMessage());
        }
        catch (NoSuchProviderException nspe)
        {
            throw new RuntimeException(nspe.getMessage());
        }
    }


    /**
     * Turns AlgorithmParameters into a PBEParameterSpec and uses the spec overload; null
     * parameters pass a null spec, which is valid only for encrypt and wrap.
     */
    protected void engineInit(int cipherMode, Key key,
                              AlgorithmParameters params,
                              SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        PBEParameterSpec spec = null;

        if (params != null)
        {
            try
            {
                // Parameters that cannot give a PBEParameterSpec are reported as an
                // InvalidAlgorithmParameterException.
                spec = params.getParameterSpec(PBEParameterSpec.class);
            }
            catch (InvalidParameterSpecException ipse)
            {
                throw new InvalidAlgorithmParameterException(PBEWithSHA1AndRC2.stringTable[10]);
            }
        }

        engineInit(cipherMode, key, (AlgorithmParameterSpec) spec, random);
    }


    /**
     * The data methods below give results only after engineInit has set up the inner cipher.
     */
    protected byte[] engineUpdate(byte[] in, int inOfs, int inLen)
    {
        return (cipher.engineUpdate(in, inOfs, inLen));
    }


    protected int engineUpdate(byte[] in, int inOfs, int inLen, byte[] out, int outOfs)
        throws ShortBufferException
    {
        return (cipher.engineUpdate(in, inOfs, inLen, out, outOfs));
    }


    protected byte[] engineDoFinal(byte[] in, int inOfs, int inLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        return (cipher.engineDoFinal(in, inOfs, inLen));
    }


    protected int engineDoFinal(byte[] in, int inOfs, int inLen, byte[] out, int outOfs)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        return (cipher.engineDoFinal(in, inOfs, inLen, out, outOfs));
    }


    /**
     * Reports 128 for every key, without checking it.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException
    {
        return (128);
    }


    /**
     * Encrypts the key's encoded bytes in one final call; a missing or empty encoding throws
     * InvalidKeyException.
     */
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] encoded = null;
        try
        {
            encoded = key.getEncoded();
            if ((encoded == null) || (encoded.length == 0))
                throw new InvalidKeyException(PBEWithSHA1AndRC2.stringTable[7]);

            return (engineDoFinal(encoded, 0, encoded.length));
        }
        catch (BadPaddingException bpe)
        {
            // padding errors yield a null result
        }

        return null;
    }


    protected Key engineUnwrap(byte[] wrappedKey, String algorithm,
                               int type) throws InvalidKeyException,
    NoSuchAlgorithmException
    {
        byte[] unwrapped = null;

        try
        {
            // Padding or block-size failures while decrypting are both reported as
            // InvalidKeyException.
            unwrapped = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException bpe)
        {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException bpe)
        {
            throw new InvalidKeyException();
        }

        Key key = null;

        // Builds a key of the requested type from the decrypted bytes; any other type value
        // returns null.
        switch (type)
        {
            case Cipher.PUBLIC_KEY: key = ConstructKeys.createPublicKey(unwrapped, algorithm); break;
            case Cipher.PRIVATE_KEY: key = ConstructKeys.createPrivateKey(unwrapped, algorithm); break;
            case Cipher.SECRET_KEY: key = ConstructKeys.createSecretKey(unwrapped, algorithm); break;
        }

        return key;
    }
}

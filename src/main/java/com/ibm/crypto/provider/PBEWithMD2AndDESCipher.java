/*
 * Implements a password-based cipher service. It turns a password key and an 8-byte salt into a
 * key and IV for an inner DESCipher, then passes all data processing to that inner cipher. Each
 * engineInit overload funnels into the AlgorithmParameterSpec version, which checks the key, fixes
 * the salt and iteration count, runs the iterated digest and initializes the inner cipher. The
 * salt and iterationCount fields it sets are what engineGetParameters later reports, so an
 * encrypting side that used a random salt can hand those parameters to the decrypting side.
 * Update, doFinal, wrap and unwrap all run through the inner cipher as the last init configured
 * it.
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
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD2AndDESCipher extends CipherSpi
{
    /**
     * Inner cipher, created once in the constructor. Every data call and the block size, output
     * size and IV queries go to it, and each init re-keys it.
     */
    protected DESCipher cipher;

    /**
     * Salt of the last init, either generated or taken from the parameters. It stays null until
     * then, which makes engineGetParameters return null.
     */
    protected byte[] salt;

    /**
     * Number of digest rounds. It is 10 unless a PBEParameterSpec supplied another value, and a
     * later init with no parameters keeps whatever value the previous init left here.
     */
    protected int iterationCount = 10;

    /**
     * Message table filled once by the static block. The methods index it for exception texts and
     * for algorithm, provider, mode and padding names.
     */
    private static final String[] strings;

    // Decodes the class's string table.
    static
    {
        // Each outer pass XORs every char of source with a key that cycles over five positions by
        // k % 5, interns the result and stores it at the slot given by index. The state then
        // selects the next index and the next source, starting from slot 0 for the initial state
        // of -1.
        String[] table = new String[16];
        int index = 0;
        int state = -1;
        String source = "";
        decode:
        while (true)
        {
            String next;
            char[] chars = source.toCharArray();
            int length = chars.length;
            int k = 0;
            while (true)
            {
                if (length <= k)
                    break;
                int mask;
                // The default branch cannot be reached, because k is never negative and k % 5 is
                // therefore always 0 to 4.
                switch (k % 5)
                {
                    case 0:
                        mask = 44;
                        break;
                    case 1:
                        mask = 2;
                        break;
                    case 2:
                        mask = 80;
                        break;
                    case 3:
                        mask = 98;
                        break;
                    case 4:
                        mask = 2;
                        break;
                    default:
                        mask = 2;
                        break;
                }
                chars[k] = (char)(chars[k] ^ mask);
                k++;
            }
            String decoded = new String(chars).intern();
            switch (state)
            {
                default:
                    table[index] = decoded;
                    index = 1;
                    next = "";
                    state = 0;
                    break;
                case 0:
                    table[index] = decoded;
                    index = 2;
                    next = "";
                    state = 1;
                    break;
                case 1:
                    table[index] = decoded;
                    index = 3;
                    next = "";
                    state = 2;
                    break;
                case 2:
                    table[index] = decoded;
                    index = 4;
                    next = "";
                    state = 3;
                    break;
                case 3:
                    table[index] = decoded;
                    index = 5;
                    next = "";
                    state = 4;
                    break;
                case 4:
                    table[index] = decoded;
                    index = 6;
                    next = "";
                    state = 5;
                    break;
                case 5:
                    table[index] = decoded;
                    index = 7;
                    next = "";
                    state = 6;
                    break;
                case 6:
                    table[index] = decoded;
                    index = 8;
                    next = "";
                    state = 7;
                    break;
                case 7:
                    table[index] = decoded;
                    index = 9;
                    next = "";
                    state = 8;
                    break;
                case 8:
                    table[index] = decoded;
                    index = 10;
                    next = "";
                    state = 9;
                    break;
                case 9:
                    table[index] = decoded;
                    index = 11;
                    next = "";
                    state = 10;
                    break;
                case 10:
                    table[index] = decoded;
                    index = 12;
                    next = "";
                    state = 11;
                    break;
                case 11:
                    table[index] = decoded;
                    index = 13;
                    next = "";
                    state = 12;
                    break;
                case 12:
                    table[index] = decoded;
                    index = 14;
                    next = "";
                    state = 13;
                    break;
                case 13:
                    table[index] = decoded;
                    index = 15;
                    next = "";
                    state = 14;
                    break;
                case 14:
                    // State 14 stores the last entry and leaves both loops through the labelled
                    // break. Each earlier state moves index and state on by one.
                    table[index] = decoded;
                    break decode;
            }
            source = next;
        }
        // The static final field is assigned only after the loop, so the methods see the finished
        // table.
        strings = table;
    }

    public PBEWithMD2AndDESCipher()
            throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        // Construction fails with SecurityException unless IBMJCE.isVerified accepts this class.
        if (!IBMJCE.isVerified(getClass()))
            throw new SecurityException(strings[15]);
        // The inner cipher is built with mode strings[13] and padding strings[3]. engineSetMode
        // and engineSetPadding accept only those same names.
        this.cipher = new DESCipher(strings[13], strings[3]);
    }

    protected void engineSetMode(String mode)
            throws NoSuchAlgorithmException
    {
        // Changes nothing, because the inner cipher's mode is fixed at construction. Null or the
        // built-in mode name, compared ignoring case, passes silently, and any other name is
        // rejected.
        if ((mode != null) && (!mode.equalsIgnoreCase(strings[13])))
            throw new NoSuchAlgorithmException(strings[14] + mode);
    }

    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException
    {
        // Same rule as engineSetMode: only null or the built-in padding name is accepted, and no
        // state changes.
        if ((padding != null) && (!padding.equalsIgnoreCase(strings[3])))
            throw new NoSuchPaddingException(strings[2] + padding);
    }

    protected int engineGetBlockSize()
    {
        return this.cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen)
    {
        return this.cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV()
    {
        return this.cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters()
    {
        // Before any init there is no salt, so no parameters are reported.
        if (this.salt == null)
            return null;
        // Carries the current salt and iterationCount, so parameters read after an encrypt init
        // with a random salt let the other side derive the same key and IV.
        PBEParameterSpec pbeSpec = new PBEParameterSpec(this.salt, this.iterationCount);
        AlgorithmParameters parameters;
        try
        {
            // A failed lookup or init becomes an unchecked RuntimeException, since this method
            // cannot throw checked exceptions.
            parameters = AlgorithmParameters.getInstance(strings[4], strings[7]);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(strings[6]);
        }
        catch (NoSuchProviderException e)
        {
            throw new RuntimeException(strings[6]);
        }
        try
        {
            parameters.init(pbeSpec);
        }
        catch (InvalidParameterSpecException e)
        {
            throw new RuntimeException(strings[5]);
        }
        return parameters;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException
    {
        // decrypt and unwrap modes need the salt from parameters
        if ((opmode == 2) || (opmode == 4))
            throw new InvalidKeyException(strings[0]);
        // Other modes go through the spec overload with no parameters, which draws a fresh salt
        // from random. Its checked parameter exception is rethrown unchecked, because this
        // overload may only throw InvalidKeyException.
        try
        {
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // decrypt and unwrap modes need the salt from parameters
        if (((opmode == 2) || (opmode == 4)) && (params == null))
            throw new InvalidAlgorithmParameterException(strings[0]);
        try
        {
            // The key is accepted only if its algorithm name, upper-cased, starts with strings[4].
            // A null key is rejected here as well.
            if ((key == null) || (!key.getAlgorithm().toUpperCase().startsWith(strings[4])))
                throw new InvalidKeyException(strings[9]);
            if (params == null)
            {
                // Without parameters, a new 8-byte salt is drawn from random and the current
                // iterationCount is kept.
                this.salt = new byte[8];
                random.nextBytes(this.salt);
            }
            else if ((params instanceof PBEParameterSpec))
            {
                this.salt = ((PBEParameterSpec)params).getSalt();
                // A supplied salt must be exactly 8 bytes long.
                if (this.salt.length != 8)
                    throw new InvalidAlgorithmParameterException(strings[11]);
                this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
            }
            else
            {
                // Any spec type other than PBEParameterSpec is rejected.
                throw new InvalidAlgorithmParameterException(strings[12]);
            }
            // The digest input is the password followed by the salt; for example, a 5-byte
            // password and the 8-byte salt give 13 bytes. The password bytes are zeroed as soon as
            // they are copied.
            byte[] password = key.getEncoded();
            byte[] passwordAndSalt = new byte[password.length + this.salt.length];
            System.arraycopy(password, 0, passwordAndSalt, 0, password.length);
            Arrays.fill(password, (byte)0);
            System.arraycopy(this.salt, 0, passwordAndSalt, password.length, this.salt.length);
            // Digest and provider names come from strings[10] and strings[7]. Either lookup
            // failure becomes a RuntimeException in the catches below.
            MessageDigest digest = MessageDigest.getInstance(strings[10], strings[7]);
            byte[] derived = passwordAndSalt;
            // Each round digests the previous output, and digest() resets the MessageDigest, so
            // rounds never mix. With iterationCount 10, the password-and-salt buffer is hashed
            // once and its digest is hashed nine more times.
            for (int i = 0; i < this.iterationCount; i++)
            {
                digest.update(derived);
                derived = digest.digest();
            }
            // The password-and-salt buffer is wiped once derivation is done.
            Arrays.fill(passwordAndSalt, (byte)0);
            // first half of the digest is the key, second half the IV
            DESKey desKey = new DESKey(derived);
            // Bytes 8 to 15 of the final digest form the IV, so that digest must be at least 16
            // bytes long or IvParameterSpec throws IllegalArgumentException.
            IvParameterSpec ivSpec = new IvParameterSpec(derived, 8, 8);
            // The inner cipher receives the caller's opmode and random, so encrypt, decrypt, wrap
            // and unwrap behaviour all come from it.
            this.cipher.engineInit(opmode, desKey, ivSpec, random);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e.getMessage());
        }
        catch (NoSuchProviderException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters parameters, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Null parameters stay a null spec, so the spec overload refuses decrypt and unwrap modes.
        // Parameters that cannot yield a PBEParameterSpec are rejected here.
        PBEParameterSpec pbeSpec = null;
        if (parameters != null)
            try
            {
                pbeSpec = parameters.getParameterSpec(PBEParameterSpec.class);
            }
            catch (InvalidParameterSpecException e)
            {
                throw new InvalidAlgorithmParameterException(strings[8]);
            }
        engineInit(opmode, key, pbeSpec, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        return this.cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException
    {
        return this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException
    {
        return this.cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        return this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    protected int engineGetKeySize(Key key)
            throws InvalidKeyException
    {
        // Fixed 56 for every key; the key argument is never inspected.
        return 56;
    }

    protected byte[] engineWrap(Key key)
            throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] wrapped = null;
        try
        {
            // Wrapping is one doFinal over the key's encoded form, so a key whose encoding is null
            // or empty is refused.
            byte[] encoded = key.getEncoded();
            if ((encoded == null) || (encoded.length == 0))
                throw new InvalidKeyException(strings[1]);
            wrapped = engineDoFinal(encoded, 0, encoded.length);
        }
        catch (BadPaddingException e)
        {
        }
        // If the final step throws BadPaddingException, it is caught and null is returned.
        // IllegalBlockSizeException passes through to the caller.
        return wrapped;
    }

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
	    throws InvalidKeyException, NoSuchAlgorithmException
	{
	Key unwrappedKey = null;
	byte[] encoded = null;
	try
	{
		// The whole wrapped array is decrypted in one doFinal. A padding or block size failure is
		// reported as an InvalidKeyException with no message.
		encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
	}
	catch (BadPaddingException e)
	{
		throw new InvalidKeyException();
	}
	catch (IllegalBlockSizeException e)
	{
		throw new InvalidKeyException();
	}
	// Type values 1, 2 and 3 match the Cipher public, private and secret key constants, and each
	// picks the matching ConstructKeys factory. Any other value returns null.
	switch (wrappedKeyType)
	{
	case 1:
		unwrappedKey = ConstructKeys.createPublicKey(encoded, wrappedKeyAlgorithm);
		break;
	case 2:
		unwrappedKey = ConstructKeys.createPrivateKey(encoded, wrappedKeyAlgorithm);
		break;
	case 3:
		unwrappedKey = ConstructKeys.createSecretKey(encoded, wrappedKeyAlgorithm);
	}
	return unwrappedKey;
	}

}

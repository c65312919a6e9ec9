/*
 * Implements a password-based cipher that turns a password key, an 8-byte salt and an iteration
 * count into a triple-DES key and IV, then passes all block work to an inner DESedeCipher fixed to
 * one mode and padding. Both the no-parameter and AlgorithmParameters init overloads feed into the
 * AlgorithmParameterSpec overload, which chooses or checks the salt, runs the digest chain and
 * initializes the inner cipher. Update, final, block-size, output-size and IV calls are passed
 * straight through, so they rely on a prior init. The salt and count are kept so
 * engineGetParameters can give them to the decrypting side, and wrap and unwrap reuse the
 * final-call path.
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

public final class PBEWithMD2AndTripleDESCipher extends CipherSpi {

    /**
     * Inner cipher created by the constructor; every init replaces its key and IV with freshly
     * derived ones.
     */
    protected DESedeCipher cipher;
    /**
     * Null until the first init, then the 8-byte salt used for derivation; engineGetParameters
     * reads it.
     */
    protected byte salt[];
    /**
     * Rounds of hashing per salt half; stays 10 unless a PBEParameterSpec supplies another value.
     */
    protected int iterationCount;

    public PBEWithMD2AndTripleDESCipher()
        throws NoSuchAlgorithmException, NoSuchPaddingException {
        iterationCount = 10;
        // Construction fails with a SecurityException when the provider's verification check
        // rejects this class.
        if(!IBMJCE.isVerified(getClass()))
            throw new SecurityException(strings[13]);
        cipher = new DESedeCipher();
        // Mode and padding are set once here; engineSetMode and engineSetPadding below only accept
        // these same names.
        cipher.engineSetMode(strings[12]);
        cipher.engineSetPadding(strings[11]);
    }

    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException {
        // A null mode is accepted as no change, and a match is compared case-insensitively.
        if(mode != null && !mode.equalsIgnoreCase(strings[12]))
            throw new NoSuchAlgorithmException(strings[14] + mode);
        else
            return;
    }

    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException {
        if(padding != null && !padding.equalsIgnoreCase(strings[11]))
            throw new NoSuchPaddingException(strings[15] + padding);
        else
            return;
    }

    protected int engineGetBlockSize() {
        return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen) {
        return cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
        return cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters() {
        // Returns null before any init, because no salt exists yet.
        if(salt == null)
            return null;
        PBEParameterSpec spec = new PBEParameterSpec(salt, iterationCount);
        AlgorithmParameters params = null;
        try {
            // A failed lookup is rethrown as an unchecked RuntimeException, since this method
            // declares no checked exceptions.
            params = AlgorithmParameters.getInstance(strings[3], strings[2]);
        }
        catch(NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[5]);
        }
        catch(NoSuchProviderException e) {
            throw new RuntimeException(strings[5]);
        }
        try {
            params.init(spec);
        }
        catch(InvalidParameterSpecException e) {
            throw new RuntimeException(strings[4]);
        }
        return params;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException {
        // Modes 2 and 4 are Cipher.DECRYPT_MODE and UNWRAP_MODE, which cannot work without the
        // encrypting side's salt, so they are refused before delegating.
        if(opmode == 2 || opmode == 4)
            throw new InvalidKeyException(strings[1]);
        try {
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        }
        catch(InvalidAlgorithmParameterException e) {
            // The delegate only throws this for a bad spec, and this path passes none, so it is
            // rethrown unchecked.
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Decryption needs the salt and count used to encrypt, so a missing spec is rejected here.
        if(opmode == 2 && params == null)
            throw new InvalidAlgorithmParameterException(strings[1]);
        try
        {
            // The key's algorithm name, uppercased, must begin with the same name this class
            // requests for its AlgorithmParameters.
            if(key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[3]))
                throw new InvalidKeyException(strings[7]);
            byte keyBytes[] = key.getEncoded();
            if(params == null) {
                // With no spec, a new random 8-byte salt is drawn and the count stays as it was;
                // callers must read it back through engineGetParameters to decrypt later.
                salt = new byte[8];
                random.nextBytes(salt);
            } else {
                if(!(params instanceof PBEParameterSpec))
                    throw new InvalidAlgorithmParameterException(strings[10]);
                salt = ((PBEParameterSpec)params).getSalt();
                // The derivation below splits the salt into two 4-byte halves, so only 8 bytes are
                // accepted.
                if(salt.length != 8)
                    throw new InvalidAlgorithmParameterException(strings[9]);
                iterationCount = ((PBEParameterSpec)params).getIterationCount();
            }
            MessageDigest digest = MessageDigest.getInstance(strings[8], strings[2]);
            int j;
            // j stops at the first position where the halves differ; it reaches 4 only when bytes
            // 0–3 equal bytes 4–7.
            for(j = 0; j < 4 && salt[j] == salt[j + 4]; j++);
            // Both salt halves are equal: reorder the first half so the derived halves differ
            if(j == 4) {
                for(int l = 0; l < 2; l++) {
                    byte tmp = salt[l];
                    salt[l] = salt[3 - l];
                    salt[2] = tmp;
                }

            }
            IvParameterSpec iv = null;
            byte desKeyBytes[] = null;
            // Each salt half is hashed with the password; the first digest and half of the second form the key, the rest of the second is the IV
            for(int k = 0; k < 2; k++) {
                // Each round hashes the current block followed by the password bytes, so the first
                // round hashes the 4-byte salt half and later rounds hash the previous digest.
                byte block[] = new byte[salt.length / 2];
                System.arraycopy(salt, k * (salt.length / 2), block, 0, block.length);
                for(int i2 = 0; i2 < iterationCount; i2++) {
                    digest.update(block);
                    digest.update(keyBytes);
                    block = digest.digest();
                }

                if(k == 0) {
                    // The first half's final digest fills the key from byte 0; with a 16-byte
                    // digest that is bytes 0 to 15.
                    desKeyBytes = new byte[24];
                    System.arraycopy(block, 0, desKeyBytes, 0, block.length);
                } else {
                    // The first half of the second digest completes the key and its second half
                    // becomes the IV; with a 16-byte digest, bytes 0–7 fill key bytes 16–23 and
                    // bytes 8–15 form an 8-byte IV.
                    System.arraycopy(block, 0, desKeyBytes, block.length, block.length / 2);
                    iv = new IvParameterSpec(block, block.length / 2, block.length / 2);
                }
            }

            // Clears the encoded password bytes once both digest chains have used them.
            Arrays.fill(keyBytes, (byte)0);
            DESedeKey desedeKey = new DESedeKey(desKeyBytes);
            // The inner cipher gets the same opmode and random source, with the derived key and
            // IV.
            cipher.engineInit(opmode, desedeKey, iv, random);
        }
        catch(NoSuchAlgorithmException e) {
            // Digest lookup failures become unchecked, so the declared exceptions stay limited to
            // key and parameter problems.
            throw new RuntimeException(e.getMessage());
        }
        catch(NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        PBEParameterSpec paramSpec = null;
        if(params != null)
            try {
                // A parameters object that cannot yield a PBEParameterSpec is reported as an
                // invalid parameter, while null passes through as no spec.
                paramSpec = params.getParameterSpec(PBEParameterSpec.class);
            }
            catch(InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(strings[6]);
            }
        engineInit(opmode, key, paramSpec, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
        throws ShortBufferException {
        return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte input[], int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    protected int engineGetKeySize(Key key)
        throws InvalidKeyException {
        // Always reports 168 bits, three 56-bit DES keys, without looking at the given key.
        return 168;
    }

    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException {
        byte wrapped[] = null;
        try {
            byte encoded[] = key.getEncoded();
            // A key with no encoding or an empty one cannot be wrapped and is rejected before any
            // cipher work.
            if(encoded == null || encoded.length == 0)
                throw new InvalidKeyException(strings[0]);
            // Wrapping is one final encryption of the key's encoding, so the cipher must have been
            // initialized beforehand.
            wrapped = engineDoFinal(encoded, 0, encoded.length);
        }
        catch(BadPaddingException e) { }
        return wrapped;
    }

    protected Key engineUnwrap(byte wrappedKey[], String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException {
        Key key = null;
        byte encoded[] = null;
        try {
            // Unwrapping decrypts the whole input in one final call; padding or block-size errors
            // are both reported as an invalid key.
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch(BadPaddingException e) {
            throw new InvalidKeyException();
        }
        catch(IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }
        // Types 1, 2 and 3 are Cipher.PUBLIC_KEY, PRIVATE_KEY and SECRET_KEY; any other type
        // leaves the result null.
        switch(wrappedKeyType) {
        case 1:
            key = ConstructKeys.createPublicKey(encoded, wrappedKeyAlgorithm);
            break;

        case 2:
            key = ConstructKeys.createPrivateKey(encoded, wrappedKeyAlgorithm);
            break;

        case 3:
            key = ConstructKeys.createSecretKey(encoded, wrappedKeyAlgorithm);
            break;
        }
        return key;
    }

    private static final String strings[];

    static {
        // Fills the 16-entry lookup table used for the messages and names above, and publishes it
        // only once every slot is set.
        String table[] = new String[16];
        String target[] = table;
        int index = 0;
        String s = "";
        int step = -1;
        // Decodes each entry with a rotating XOR mask and stores it in the table
        while(true) {
            // The step starts at -1, so the default branch writes slot 0; each later step n writes
            // slot n + 1, and step 14 writes slot 15 and ends the loop.
            int current = step;
            char chars[] = s.toCharArray();
            int length = chars.length;
            for(int pos = 0; length > pos; pos++) {
                char c = chars[pos];
                int mask;
                // The mask depends only on the character position modulo 5, so the same pattern of
                // five values repeats along each entry.
                switch(pos % 5) {
                case 0:
                    mask = 39;
                    break;

                case 1:
                    mask = 76;
                    break;

                case 2:
                    mask = 106;
                    break;

                case 3:
                    mask = 39;
                    break;

                default:
                    mask = 76;
                    break;
                }
                chars[pos] = (char)(c ^ mask);
            }
            // Interning makes equal decoded entries share a single String instance.
            String decoded = (new String(chars)).intern();
            switch(current) {
            case 0:
                target[index] = decoded;
                target = table;
                index = 2;
                s = "";
                step = 1;
                continue;

            case 1:
                target[index] = decoded;
                target = table;
                index = 3;
                s = "";
                step = 2;
                continue;

            case 2:
                target[index] = decoded;
                target = table;
                index = 4;
                s = "";
                step = 3;
                continue;

            case 3:
                target[index] = decoded;
                target = table;
                index = 5;
                s = "";
                step = 4;
                continue;

            case 4:
                target[index] = decoded;
                target = table;
                index = 6;
                s = "";
                step = 5;
                continue;

            case 5:
                target[index] = decoded;
                target = table;
                index = 7;
                s = "";
                step = 6;
                continue;

            case 6:
                target[index] = decoded;
                target = table;
                index = 8;
                s = "";
                step = 7;
                continue;

            case 7:
                target[index] = decoded;
                target = table;
                index = 9;
                s = "";
                step = 8;
                continue;

            case 8:
                target[index] = decoded;
                target = table;
                index = 10;
                s = "";
                step = 9;
                continue;

            case 9:
                target[index] = decoded;
                target = table;
                index = 11;
                s = "";
                step = 10;
                continue;

            case 10:
                target[index] = decoded;
                target = table;
                index = 12;
                s = "";
                step = 11;
                continue;

            case 11:
                target[index] = decoded;
                target = table;
                index = 13;
                s = "";
                step = 12;
                continue;

            case 12:
                target[index] = decoded;
                target = table;
                index = 14;
                s = "";
                step = 13;
                continue;

            case 13:
                target[index] = decoded;
                target = table;
                index = 15;
                s = "";
                step = 14;
                continue;

            case 14:
                target[index] = decoded;
                // The shared table is assigned only here, after the last slot has been written.
                strings = table;
                break;

            default:
                target[index] = decoded;
                target = table;
                index = 1;
                s = "";
                step = 0;
                continue;
            }
            break;
        }
    }
}

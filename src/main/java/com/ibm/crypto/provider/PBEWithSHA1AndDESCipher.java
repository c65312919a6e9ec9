package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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

/*
 Password based DES cipher. The encoded password concatenated with the
 8 byte salt is hashed, and the digest is hashed again until the number
 of rounds given by the iteration count is reached. The final digest
 supplies the DES key, and its bytes 8 to 15 supply the IV.
 */
public final class PBEWithSHA1AndDESCipher extends CipherSpi {
    protected DESCipher cipher;
    protected byte[] salt;
    protected int iterationCount = 10;
    private final static String[] stringTable = new String[16];

    static {
        String[] tmpArray = stringTable;
        int cur = 0;
        String tmpString = "";
        int tmpStart = -1;
        while (true) {
            int state = tmpStart;
            char[] tmpChars = tmpString.toCharArray();
            int i = 0;
            int j = tmpChars.length;
            while (j > i) {
                char[] cs = tmpChars;
                int idx = i;
                switch (i % 5) {
                case 0:
                    char ctmp = 62;
                    cs[idx] = (char) (ctmp ^ cs[idx]);
                    break;
                case 1:
                    ctmp = 49;
                    cs[idx] = (char) (ctmp ^ cs[idx]);
                    break;
                case 2:
                    ctmp = 104;
                    cs[idx] = (char) (ctmp ^ cs[idx]);
                    break;
                case 3:
                    ctmp = 98;
                    cs[idx] = (char) (ctmp ^ cs[idx]);
                    break;
                default:
                    ctmp = 16;
                    cs[idx] = (char) (ctmp ^ cs[idx]);
                    break;
                }
                i++;
            }
            String tmpString2 = new String(tmpChars).intern();
            j = i;
            switch (state) {
            default:
                tmpArray[cur] = tmpString2;
                tmpArray = stringTable;
                cur = 1;
                tmpString = "";
                tmpStart = 0;
                continue;
            case 0:
                tmpArray[cur] = tmpString2;
                tmpArray = stringTable;
                cur = 2;
                tmpString = "";
                tmpStart = 1;
                continue;
            case 1:
                tmpArray[cur] = tmpString2;
                tmpArray = stringTable;
                cur = 3;
                tmpString = "";
                tmpStart = 2;
                continue;
            case 2:
                tmpArray[cur] = tmpString2;
                tmpArray = stringTable;
                cur = 4;
                tmpString = "";
                tmpStart = 3;
                continue;
            case 3:
                tmpArray[cur] = tmpString2;
                tmpArray = stringTable;
                cur = 5;
                tmpString = "";
                tmpStart = 4;
                continue;
            case 4:
                tmpArray[cur] = tmpString2;
                tmpArray = stringTable;
                cur = 6;
                tmpString = "";
                tmpStart = 5;
                continue;
            case 5:
                tmpArray[cur] = tmpString2;
                tmpArray = stringTable;
                cur = 7;
                tmpString = "";
                tmpStart = 6;
                continue;
            case 6:
                tmpArray[cur] = tmpString2;
                tmpArray = stringTable;
                cur = 8;
                tmpString = "";
                tmpStart = 7;
                continue;
            case 7:
                tmpArray[cur] = tmpString2;
                tmpArray = stringTable;
                cur = 9;
                tmpString = "";
                tmpStart = 8;
                continue;
            case 8:
                tmpArray[cur] = tmpString2;
                tmpArray = stringTable;
                cur = 10;
                tmpString = "";
                tmpStart = 9;
                continue;
            case 9:
                tmpArray[cur] = tmpString2;
                tmpArray = stringTable;
                cur = 11;
                tmpString = "";
                tmpStart = 10;
                continue;
            case 10:
                tmpArray[cur] = tmpString2;
                tmpArray = stringTable;
                cur = 12;
                tmpString = "";
                tmpStart = 11;
                continue;
            case 11:
                tmpArray[cur] = tmpString2;
                tmpArray = stringTable;
                cur = 13;
                tmpString = "";
                tmpStart = 12;
                continue;
            case 12:
                tmpArray[cur] = tmpString2;
                tmpArray = stringTable;
                cur = 14;
                tmpString = "";
                tmpStart = 13;
                continue;
            case 13:
                tmpArray[cur] = tmpString2;
                tmpArray = stringTable;
                cur = 15;
                tmpString = "";
                tmpStart = 14;
                continue;
            case 14:
                tmpArray[cur] = tmpString2;
                break;
            }
            break;
        }
    }

    /*
     * Method:	PBEWithSHA1AndDESCipher() Description: It checks that this
     * class may be used and creates the underlying DESCipher.
     * @exception NoSuchAlgorithmException If the algorithm for cipher/mode
     * selected does not exist.
     */
    public PBEWithSHA1AndDESCipher()
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (!IBMJCE.isVerified(this.getClass()))
            throw new SecurityException(stringTable[14]);
        cipher = new DESCipher(stringTable[13], stringTable[2]);
    }

    /*
     * Method:	engineSetMode() Description: It will just check that the mode
     * being set is the only mode this cipher supports.
     * @param mode A String specifying the mode to be set to.
     * @exception NoSuchAlgorithmException If the mode being set is not
     * supported.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if ((mode != null) && (!mode.equalsIgnoreCase(stringTable[13])))
            throw new NoSuchAlgorithmException(stringTable[12] + mode);
    }

    /*
     * Method:	engineSetPadding() Description: It just checks that the
     * padding rule being set is the only one this cipher supports.
     * @param padding A string specifying the padding rule.
     * @exception NoSuchPaddingException If the padding rule being set is not
     * supported.
     */
    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {
        if ((padding != null) && (!padding.equalsIgnoreCase(stringTable[2])))
            throw new NoSuchPaddingException(stringTable[3] + padding);
    }

    /*
     * Method:	engineGetBlockSize() Description: It returns the block size
     * of the underlying DESCipher.
     */
    protected int engineGetBlockSize() {
        return cipher.engineGetBlockSize();
    }

    /*
     * Method:	engineGetOutputSize() Description: It returns the total
     * length (cipher text for encryption, and clear text for decryption) for
     * the DESCipher specified the length of the input.
     * @param inputLen An integer specifying the length of the data to be
     * processed (encrypted or decrypted), to the DESCipher.
     * @return result The total length of the ciphered or unciphered data, for
     * the DESCipher specified the length of the input.
     */
    protected int engineGetOutputSize(int inputLen) {
        return cipher.engineGetOutputSize(inputLen);
    }

    /*
     * Method:	engineGetIV() Description: It returns the Initialization
     * Vector (IV) of the underlying DESCipher.
     */
    protected byte[] engineGetIV() {
        return cipher.engineGetIV();
    }

    /*
     * Method:	engineGetParameters() Description: It returns the
     * parameter(s) used with the DESCipher.
     * @return AlgorithmParameters built from the salt and iteration count,
     * or null if no salt has been set.
     */
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters parameterSpace = null;

        if (salt == null)
            return null;

        PBEParameterSpec pbeParams = new PBEParameterSpec(salt, iterationCount);

        try {
            parameterSpace = AlgorithmParameters.getInstance(stringTable[6],
                    stringTable[5]);
        } catch (java.security.NoSuchAlgorithmException nsae) {
            throw new RuntimeException(stringTable[4]);
        } catch (java.security.NoSuchProviderException nspe) {
            throw new RuntimeException(stringTable[4]);
        }
        try {
            parameterSpace.init(pbeParams);
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(stringTable[7]);
        }
        return parameterSpace;
    }

    /*
     * Method:	engineInit() Description: It initializes the DESCipher with
     * a random salt and the current iteration count. Decryption and
     * unwrapping need parameters and are rejected here.
     * @param opmode An integer specifying what mode the DESCipher should be
     * initialized in, as specified in the Cipher class documentation.
     * @param key The password key.
     * @param random A source of randomness used to create the salt.
     * @exception InvalidKeyException If the mode needs parameters or the key
     * is not accepted.
     */
    protected void engineInit(int opmode, Key key,
            java.security.SecureRandom random) throws InvalidKeyException {
        if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
            throw new InvalidKeyException(stringTable[0]);
        try {
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            // This should never happen.
            throw new RuntimeException(e.getMessage());
        }
    }

    /*
     * Method:	engineInit() Description: It derives the DES key and IV from
     * the password, the salt and the iteration count and initializes the
     * DESCipher with them.
     * @param opmode An integer specifying what mode the DESCipher should be
     * initialized in, as specified in the Cipher class documentation.
     * @param key The password key.
     * @param params The PBEParameterSpec holding salt and iteration count,
     * or null to use a random salt.
     * @param random A source of randomness used to create the salt when no
     * parameters are given.
     * @exception InvalidKeyException If the key is null or its algorithm is
     * not accepted.
     * @exception InvalidAlgorithmParameterException If parameters are
     * missing for decryption or unwrapping, are not a PBEParameterSpec, or
     * the salt is not 8 bytes long.
     */

    protected void engineInit(int opmode, Key key,
            AlgorithmParameterSpec params, java.security.SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
                && (params == null))
            throw new InvalidAlgorithmParameterException(stringTable[0]);
        try {

            if ((key == null)
                    || (!key.getAlgorithm().toUpperCase()
                            .startsWith(stringTable[6])))

                throw new InvalidKeyException(stringTable[9]);

            if (params == null) {
                salt = new byte[8];
                random.nextBytes(salt);
            } else {
                if (params instanceof PBEParameterSpec) {
                    salt = ((PBEParameterSpec) params).getSalt();
                    if (salt.length != 8)
                        throw new InvalidAlgorithmParameterException(
                                stringTable[11]);
                    iterationCount = ((PBEParameterSpec) params)
                            .getIterationCount();
                } else {
                    throw new InvalidAlgorithmParameterException(stringTable[8]);
                }
            }

            byte[] passwdEnc = key.getEncoded();
            byte[] hashMe = new byte[passwdEnc.length + salt.length];
            System.arraycopy(passwdEnc, 0, hashMe, 0, passwdEnc.length);
            Arrays.fill(passwdEnc, (byte) 0);
            System.arraycopy(salt, 0, hashMe, passwdEnc.length, salt.length);
            MessageDigest digestEngine = MessageDigest.getInstance(
                    stringTable[10], stringTable[5]);
            byte[] hashBack = hashMe;
            for (int i = 0; i < iterationCount; i++) {
                digestEngine.update(hashBack);
                hashBack = digestEngine.digest();
            }

            // clean hashMe
            Arrays.fill(hashMe, (byte) 0);
            DESKey keysmith = new DESKey(hashBack);
            IvParameterSpec ivParm = new IvParameterSpec(hashBack, 8, 8);

            cipher.engineInit(opmode, keysmith, ivParm, random);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        } catch (java.security.NoSuchProviderException nspe) {
            throw new RuntimeException(nspe.getMessage());
        }

    }
    /**
     * Method: engineInit() Description: It extracts the PBEParameterSpec
     * from the given parameters and initializes the cipher with it.
     * @param opmode A integer specifying what mode the DESCipher should be
     *        initialized in, as specified in the Cipher class documentation.
     * @param key The password key.
     * @param params The algorithm parameters, or null.
     * @param random A source of randomness used to create the salt when no
     *        parameters are given.
     * @exception InvalidKeyException If the key is not accepted.
     * @exception InvalidAlgorithmParameterException If the parameters cannot
     *            be converted to a PBEParameterSpec or are not accepted.
     */

    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
            java.security.SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

        PBEParameterSpec paramsSpec = null;

        if (params != null)
            try {
                paramsSpec = params.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException ipse) {
                throw new InvalidAlgorithmParameterException(stringTable[1]);
            }
        engineInit(opmode, key, paramsSpec, random);

    }

    /*
     * Method: engineUpdate() Description: It performs part of the encryption
     * or decryption operation with the DESCipher.
     * @param input A byte array containing part of the plain text or cipher
     * text that will be encrypted or decrypted.
     * @param inOffset A integer specifying the offset in input where the data
     * begins.
     * @param end A integer specifying how many bytes should be processed.
     * @return result A byte array containing cipher text, or plain text
     * result.
     */

    protected byte[] engineUpdate(byte[] input, int inOffset, int end) {
        return cipher.engineUpdate(input, inOffset, end);
    }

    /*
     * Method: engineUpdate() Description: It performs part of the encryption
     * or decryption operation with the DESCipher.
     * @param input A byte array containing part of the plain text or cipher
     * text that will be encrypted or decrypted.
     * @param inOffset A integer specifying the offset in input where the data
     * begins.
     * @param end A integer specifying how many bytes should be processed.
     * @param output A byte array where the resulting cipher text or plain text
     * will be placed.
     * @param outOffset A integer specifying the offset in output where the
     * resulting data has to be placed.
     * @return A integer specifying how many bytes have been placed in output.
     * @exception ShortBufferException If the buffer specified by output is to
     * short to hold the encrypted/decrypted data.
     */

    protected int engineUpdate(byte input[], int inOffset, int length,
            byte[] output, int outOffset) throws ShortBufferException {
        return cipher.engineUpdate(input, inOffset, length, output, outOffset);
    }

    /*
     * Method: engineDoFinal() Description:It performs the final part of the
     * encryption or decryption operation with the DESCipher.
     * @param input An byte array containing part of the plain text or cipher
     * text that will be encrypted or decrypted.
     * @param inOffset An integer specifying the offset in input where the data
     * begins.
     * @param inLen A integer specifying how many bytes should be processed.
     * @return A byte array containing the cipher text, or plain text result.
     * @exception IllegalBlockSizeException If the total length of bytes
     * passed to this method is not a multiple of the block size for DES.
     * @exception BadPaddingException If the padding of the decrypted data is
     * not valid.
     */
    protected byte[] engineDoFinal(byte[] input, int inOffset, int inLen)
            throws IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inOffset, inLen);
    }

    /*
     * Method: engineDoFinal() Description: It performs the final part of the
     * encryption or decryption operation with the DESCipher.
     * @param input A byte array containing part of the plain text or cipher
     * text that will be encrypted or decrypted.
     * @param inOffset A integer specifying the offset in input where the data
     * begins.
     * @param inLen A integer specifying how many bytes should be processed.
     * @param output A byte array where the resulting cipher text or plain text
     * will be placed.
     * @param outOffset A integer specifying the offset in output where the
     * resulting data has to be placed.
     * @return A integer specifying how many bytes have been placed in output.
     * @exception ShortBufferException If the buffer specified by output is to
     * short to hold the encrypted/decrypted data.
     * @exception IllegalBlockSizeException If the total length of bytes
     * passed to this method is not a multiple of the block size for DES.
     * @exception BadPaddingException If the padding of the decrypted data is
     * not valid.
     */

    protected int engineDoFinal(byte[] input, int inOffset, int inLen,
            byte[] output, int outOffset)
            throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException {
        return cipher.engineDoFinal(input, inOffset, inLen, output, outOffset);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return 56;
    }

    protected byte[] engineWrap(Key key)
            throws IllegalBlockSizeException, InvalidKeyException {
        byte encodedKey[] = null;

        try {
            encodedKey = key.getEncoded();
            if ((encodedKey == null) || (encodedKey.length == 0))
                throw new InvalidKeyException(stringTable[15]);
            return engineDoFinal(encodedKey, 0, encodedKey.length);
        } catch (BadPaddingException bpe) {
            // shouldn't happen.
        }
        return null;
    }

    protected Key engineUnwrap(byte[] wrappedKey, String algorithm,
            int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        byte clear[] = null;
        Key plainKey = null;

        try {
            clear = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException bpe) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException ibse) {
            throw new InvalidKeyException();
        }

        switch (wrappedKeyType) {
        case Cipher.SECRET_KEY:
            plainKey = ConstructKeys.createSecretKey(clear, algorithm);
            break;
        case Cipher.PRIVATE_KEY:
            plainKey = ConstructKeys.createPrivateKey(clear, algorithm);
            break;
        case Cipher.PUBLIC_KEY:
            plainKey = ConstructKeys.createPublicKey(clear, algorithm);
            break;
        }
        return plainKey;
    }

}

package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * JCE CipherSpi implementation for AES Key Wrapping.
 */
public final class AESWrapCipher extends CipherSpi implements AESKeyConstants {
    private static final byte[] defaultIv = {-90, -90, -90, -90, -90, -90, -90, -90};

    private static final byte[] prefix = {};
    private static final int BLOCK_SIZE = 16;

    private int blockSize;

    private BlockEngine cipher;

    private AESKeyHolder wrapHelper;

    private boolean unwrapMode;

    private static final String[] strings;

    static {
        // Each entry is stored xor-masked with a repeating five-value key.
        String[] masked = {
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        int[] mask = {3, 119, 122, 93, 87};
        strings = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            char[] chars = masked[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ mask[k % 5]);
            }
            strings[n] = new String(chars).intern();
        }
    }

    /**
     * Constructor of AESWrapCipher.
     * 
     * @exception SecurityException
     *                when this class fails the provider's verification
     */
    public AESWrapCipher() {
        blockSize = 0;

        cipher = null;

        unwrapMode = false;

        if (IBMJCE.isVerified(getClass()) == false)
            throw new SecurityException(strings[7]);

        try {
            createHelper();
            blockSize = BLOCK_SIZE;
            ECBEngine ecbContext = new ECBEngine();
            ecbContext.setBlockCipher(wrapHelper);
            cipher = ecbContext;
        } catch (NoSuchAlgorithmException e) {
        }
    }

    private void createHelper() {
        wrapHelper = new AESKeyHolder();
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (!mode.equalsIgnoreCase(strings[12]))
            throw new NoSuchAlgorithmException(mode + strings[6]);
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!padding.equalsIgnoreCase(strings[5])) {
            throw new NoSuchPaddingException(padding + strings[6]);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        return BLOCK_SIZE;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        int answer = 0;
        if (unwrapMode) {
            answer = inputLen - 8;
        } else {
            answer = inputLen + 8;
        }
        return (answer < 0 ? 0 : answer);
    }

    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    /**
     * Initialize the cipher in the specific mode with a key. <code>random</code> is currently
     * ignored.
     * 
     * @param opmode One of <code>WRAP_MODE</code>, or <code>UNWRAP_MODE</code>
     * @param key Key used with this cipher
     * @param random Source of randomness (this argument is ignored)
     * @exception InvalidKeyException Thrown when there is something wrong with key
     * @exception UnsupportedOperationException Thrown when opmode is other than <code>WRAP_MODE</code>
     * or <code>UNWRAP_MODE</code>
     */
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        if (opmode == Cipher.WRAP_MODE) {
            unwrapMode = false;
        } else if (opmode == Cipher.UNWRAP_MODE) {
            unwrapMode = true;
        } else {
            throw new UnsupportedOperationException(strings[3]);
        }
        cipher.init(key);
        wrapHelper.prepare();
    }

    @Override
    protected void engineInit(int opmode,
                                          Key key,
                                          AlgorithmParameterSpec params,
                                          SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException(strings[8]);
        }
        engineInit(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode,
                                          Key key,
                                          AlgorithmParameters params,
                                          SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException(strings[8]);
        }
        engineInit(opmode, key, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] in, int inOfs, int inLen) {
        throw new IllegalStateException(strings[4]);
    }

    @Override
    protected int engineUpdate(byte[] in,
                                           int inOfs,
                                           int inLen,
                                           byte[] out,
                                           int outOfs)
        throws ShortBufferException {

        throw new IllegalStateException(strings[4]);
    }

    @Override
    protected byte[] engineDoFinal(byte[] in, int inOfs, int inLen) throws IllegalBlockSizeException, BadPaddingException {
        throw new IllegalStateException(strings[4]);
    }

    @Override
    protected int engineDoFinal(byte[] in,
                                            int inOfs,
                                            int inLen,
                                            byte[] out,
                                            int outOfs)
        throws IllegalBlockSizeException,
            ShortBufferException,
            BadPaddingException {
        throw new IllegalStateException(strings[4]);
    }

    @Override
    protected java.security.AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        int lengthEncoded = key.getEncoded().length * 8;
        if (!AESKeyHolder.isValidKeyLength(lengthEncoded / 8)) {
            throw new InvalidKeyException(strings[2] + lengthEncoded + strings[1]);
        }
        return lengthEncoded;
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] keyEncoded;
        keyEncoded = key.getEncoded();
        if (keyEncoded == null || keyEncoded.length == 0) {
            throw new InvalidKeyException(strings[0]);
        }

        byte[] wrappedKey = new byte[keyEncoded.length + 8];
        if (keyEncoded.length == 8) {
            // special case for a key of 64 bits
            System.arraycopy(defaultIv, 0, wrappedKey, 0, defaultIv.length);
            System.arraycopy(keyEncoded, 0, wrappedKey, defaultIv.length, 8);
            cipher.encrypt(wrappedKey, 0, wrappedKey.length, wrappedKey, 0);
        } else if ((keyEncoded.length % 8) != 0) {
            // keys that are not an even multiple of 8 bytes must be padded
            wrappedKey = wrapPadded(key);
        } else {
            wrapBlocks(defaultIv, keyEncoded, wrappedKey);
        }

        return wrappedKey;
    }

    /*
     * A key that is not an even multiple of 8 bytes must be padded.  The prefix
     * contains 4 bytes of length followed by 4 bytes of padding.  The plaintext 
     * data is padded with 0x00 bytes that should be ignored during unwrapping.
     */
    private byte[] wrapPadded(Key key) throws InvalidKeyException, IllegalBlockSizeException {
        byte[] keyEncoded = key.getEncoded();
        if (keyEncoded == null || keyEncoded.length == 0) {
            throw new InvalidKeyException(strings[0]);
        }

        int originalLength = keyEncoded.length;

        // build the 8-byte prefix that holds the length
        byte[] cipherKey = new byte[8];     // 8-byte prefix to wrap
        System.arraycopy(prefix, 0, cipherKey, 0, prefix.length);
        byte[] lengthBuffer = null;
        lengthBuffer = intToBytes(originalLength);
        System.arraycopy(lengthBuffer, 0, cipherKey, prefix.length, lengthBuffer.length);

        // determine padding needed.  8-byte packets must be wrapped
        int numBlocks = keyEncoded.length / 8;
        if (keyEncoded.length % 8 != 0) {
            numBlocks++;
        }
        byte[] result = new byte[(numBlocks + 1) * 8];

        // Pad the encrypted data with 0x00. The unwrap method will need to 
        // ignore these extra bytes.  
        byte[] tempBuffer = new byte[8 * numBlocks];
        Arrays.fill(tempBuffer, (byte)0x0);
        System.arraycopy(keyEncoded, 0, tempBuffer, 0, keyEncoded.length);

        if (numBlocks == 1) {
            // special case for one 8-byte packet to wrap
            byte[] tempWrap = new byte[BLOCK_SIZE];
            System.arraycopy(cipherKey, 0, tempWrap, 0, cipherKey.length);
            System.arraycopy(tempBuffer, 0, tempWrap, cipherKey.length, 8);
            cipher.encrypt(tempWrap, 0, tempWrap.length, result, 0);
        } else {
            // wrap the padded data with the block wrapping rounds
            wrapBlocks(cipherKey, tempBuffer, result);
        }
        return result;
    }

    /*
     * Six wrapping passes over the 64-bit blocks, xoring the step counter
     * into the integrity register after each encryption.
     */
    private void wrapBlocks(byte[] iv, byte[] cipherKey, byte[] result)
        throws InvalidKeyException, IllegalBlockSizeException {
        byte[] tempBuffer = new byte[BLOCK_SIZE];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(cipherKey, 0, result, iv.length, cipherKey.length);

        int numBlocks = cipherKey.length / 8;

        for (int j = 0; j < 6; j++) {
            for (int n = 1; n <= numBlocks; n++) {
                int t = n + j * numBlocks;
                System.arraycopy(result, 0, tempBuffer, 0, iv.length);
                System.arraycopy(result, n * 8, tempBuffer, iv.length, 8);
                cipher.encrypt(tempBuffer, 0, tempBuffer.length, tempBuffer, 0);
                int temp = t;
                int k = 1;
                while (temp != 0) {
                    tempBuffer[iv.length - (k++)] ^= (byte)temp;
                    temp >>>= 8;

                }
                System.arraycopy(tempBuffer, 0, result, 0, iv.length);
                System.arraycopy(tempBuffer, 8, result, n * 8, 8);
            }
        }
    }

    @Override
    protected Key engineUnwrap(byte[] encrypted, String algorithm, int type)
        throws InvalidKeyException, NoSuchAlgorithmException {

        int keyLength = encrypted.length;
        if (keyLength == 0) {
            throw new InvalidKeyException(strings[11]);
        }
        if ((keyLength % 8) != 0) {
            throw new InvalidKeyException(strings[10]);
        }

        byte[] cipherKey = new byte[keyLength - 8];
        byte[] internalIV = null;
        byte[] tempBuffer = new byte[BLOCK_SIZE];

        if (keyLength == BLOCK_SIZE) {
            // special case for a single wrapped 64-bit block
            try {
                cipher.decrypt(encrypted, 0, encrypted.length, tempBuffer, 0);
            } catch (IllegalBlockSizeException e) {
                throw new InvalidKeyException(strings[9]);
            }
            internalIV = new byte[defaultIv.length];
            System.arraycopy(tempBuffer, 0, internalIV, 0, defaultIv.length);
            System.arraycopy(tempBuffer, defaultIv.length, cipherKey, 0, cipherKey.length);
            if (!Arrays.equals(defaultIv, internalIV)) {
                // the IV didn't match the expected value;
                // try to unwrap it as a padded key
                cipherKey = unwrapPadded(internalIV, cipherKey);
            }
        } else {
            System.arraycopy(encrypted, 0, tempBuffer, 0, defaultIv.length);
            System.arraycopy(encrypted, defaultIv.length, cipherKey, 0, cipherKey.length);

            int nB = cipherKey.length / 8;      // number of ciphertext blocks
            int a, r, t;

            for (int j = 6 - 1; j >= 0; j--) {
                for (int i = nB; i > 0; i--) {
                    t = i + j * nB;
                    a = t;
                    r = 1;
                    System.arraycopy(cipherKey, (i - 1) * 8, tempBuffer, defaultIv.length, 8);
                    // XOR A with t
                    while (a != 0) {
                        tempBuffer[defaultIv.length - (r++)] ^= (byte)a;
                        a >>>= 8;
                    }
                    try {
                        cipher.decrypt(tempBuffer, 0, tempBuffer.length, tempBuffer, 0);
                    } catch (IllegalBlockSizeException e) {
                        throw new InvalidKeyException(strings[9]);
                    }
                    System.arraycopy(tempBuffer, defaultIv.length, cipherKey, 8 * (i - 1), 8);
                }
            }

            internalIV = new byte[defaultIv.length];
            System.arraycopy(tempBuffer, 0, internalIV, 0, defaultIv.length);
            // compare integrity register with iv
            if (!Arrays.equals(defaultIv, internalIV)) {
                // IV didn't match the expected value; try to unwrap it
                // as a padded key.
                cipherKey = unwrapPadded(internalIV, cipherKey);
            }
        }
        return ConstructKeys.createKey(cipherKey, algorithm, type);
    }

    private byte[] unwrapPadded(byte[] lenIV, byte[] cipherKey)
        throws InvalidKeyException, NoSuchAlgorithmException {
        // check the prefix before recovering the length
        for (int i = 0; i < prefix.length; i++) {
            if (prefix[i] != lenIV[i]) {
                throw new InvalidKeyException(strings[15]);
            }
        }
        // the four bytes after the length are the zeros that wrapPadded wrote
        for (int i = prefix.length + 4; i < lenIV.length; i++) {
            if (lenIV[i] != 0) {
                throw new InvalidKeyException(strings[15]);
            }
        }

        byte[] lengthBuffer = new byte[4];
        System.arraycopy(lenIV, prefix.length, lengthBuffer, 0, lengthBuffer.length);
        int originalLength = bytesToInt(lengthBuffer);
        if (originalLength > cipherKey.length || originalLength <= cipherKey.length - 8) {
            throw new InvalidKeyException(strings[14]);
        }

        // Check that any the remaining bytes in cipherKey are padded with zeros
        for (int i = originalLength; i < cipherKey.length; i++) {
            if (cipherKey[i] != 0) {
                throw new InvalidKeyException(strings[13]);
            }
        }

        // construct the byte array sized to length 
        byte[] unwrapBuffer = new byte[originalLength];
        System.arraycopy(cipherKey, 0, unwrapBuffer, 0, originalLength);
        return unwrapBuffer;
    }

    static byte[] intToBytes(int integer) {
        // represent an int as 4 big-endian bytes
        byte[] intBytes = new byte[4];

        for (int i = 0; i < 4; i++) {
            int byteShift = (4 - 1) - i;
            intBytes[i] = (byte)((integer >>> (byteShift * 8)) & 0xff);
        }
        return intBytes;
    }

    final static int bytesToInt(byte[] b) {
        return (b[0] << 24) + ((b[1] & 0xff) << 16) + ((b[2] & 0xff) << 8) + (b[3] & 0xff);
    }
}

package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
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
import javax.crypto.spec.RC2ParameterSpec;

import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.params.RC2Parameters;

/**
 * The RC2 block cipher of RFC 2268 in CBC or ECB mode, with PKCS #5
 * padding or none. An empty mode or padding name stands for the default,
 * CBC with PKCS5Padding, which the password based ciphers use.
 */
final class RC2 extends CipherSpi {

    private static final int BLOCK_SIZE = 8;

    private final RC2Engine engine = new RC2Engine();

    /**
     * CBC and PKCS5Padding stay when the constructor gets an empty name.
     */
    private boolean cbc = true;

    private boolean padded = true;

    private boolean decrypting;

    private int effectiveKeyBits;

    private byte[] iv;

    /** The last cipher block, or the IV, that the next block is chained to. */
    private final byte[] chain = new byte[BLOCK_SIZE];

    /** Input held back until a whole block, or the last block, is known. */
    private final byte[] buffer = new byte[BLOCK_SIZE];

    private int buffered;

    /**
     * Creates an RC2 cipher with the given mode and padding.
     *
     * @param mode    "CBC", "ECB", or "" for CBC
     * @param padding "PKCS5Padding", "NoPadding", or "" for PKCS5Padding
     * @exception NoSuchAlgorithmException if the mode is not supported
     * @exception NoSuchPaddingException if the padding is not supported
     */
    RC2(String mode, String padding)
        throws NoSuchAlgorithmException, NoSuchPaddingException {
        // A null name goes through engineSetMode so it is rejected there; an empty one keeps the
        // default.
        if (mode == null || mode.length() != 0) {
            engineSetMode(mode);
        }
        if (padding == null || padding.length() != 0) {
            engineSetPadding(padding);
        }
    }

    /** Selects CBC or ECB mode. */
    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (mode == null) {
            throw new NoSuchAlgorithmException("no RC2 mode given");
        }
        if (mode.equalsIgnoreCase("CBC")) {
            cbc = true;
        } else if (mode.equalsIgnoreCase("ECB")) {
            cbc = false;
        } else {
            throw new NoSuchAlgorithmException("unsupported RC2 mode: " + mode);
        }
    }

    /** Selects PKCS5Padding or NoPadding. */
    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (padding == null) {
            throw new NoSuchPaddingException("no RC2 padding given");
        }
        if (padding.equalsIgnoreCase("PKCS5Padding")) {
            padded = true;
        } else if (padding.equalsIgnoreCase("NoPadding")) {
            padded = false;
        } else {
            throw new NoSuchPaddingException("unsupported RC2 padding: " + padding);
        }
    }

    /** Returns 8, the RC2 block size in bytes. */
    @Override
    protected int engineGetBlockSize() {
        return BLOCK_SIZE;
    }

    /**
     * Returns the output length of the next update or doFinal with
     * inputLen more bytes; when decrypting with padding it is an upper bound.
     */
    @Override
    protected int engineGetOutputSize(int inputLen) {
        int total = buffered + inputLen;
        if (padded && !decrypting) {
            // Padding adds 1 to 8 bytes: 13 bytes give 16, and 16 give 24.
            return total + BLOCK_SIZE - total % BLOCK_SIZE;
        }
        // When decrypting, the padding is not known yet, so the full length is an upper bound.
        return total;
    }

    /** Returns a copy of the IV, or null in ECB mode or before init. */
    @Override
    protected byte[] engineGetIV() {
        // A copy, so a caller cannot change the IV in use.
        return (cbc && iv != null) ? iv.clone() : null;
    }

    /**
     * Returns the effective key bits and the IV as RC2 parameters, or null
     * in ECB mode or before init.
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        if (!cbc || iv == null) {
            return null;
        }
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("RC2");
            params.init(new RC2ParameterSpec(effectiveKeyBits, iv));
            return params;
        } catch (NoSuchAlgorithmException | InvalidParameterSpecException e) {
            throw new ProviderException("cannot encode the RC2 parameters", e);
        }
    }

    /**
     * Sets the key; when encrypting in CBC mode a random IV is made. The
     * effective key length is the length of the key.
     *
     * @exception InvalidKeyException if the key is not a usable RC2 key, or
     *            if decrypting in CBC mode, which needs the IV
     */
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException {
        try {
            init(opmode, key, 0, null, random);
        } catch (InvalidAlgorithmParameterException e) {
            // A CBC decryption without an IV fails here; this method may throw only
            // InvalidKeyException, so the parameter error is turned into one.
            throw new InvalidKeyException(e.getMessage());
        }
    }

    /**
     * Sets the key and the parameters: an RC2ParameterSpec with the
     * effective key bits and maybe an IV, an IvParameterSpec, or null.
     * Without effective key bits, the length of the key is used.
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
                              SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        int bits = 0;
        byte[] newIv = null;
        if (params instanceof RC2ParameterSpec) {
            RC2ParameterSpec spec = (RC2ParameterSpec) params;
            bits = spec.getEffectiveKeyBits();
            // RFC 2268 defines effective key bits from 1 to 1024.
            if (bits < 1 || bits > 1024) {
                throw new InvalidAlgorithmParameterException(
                    "RC2 effective key bits must be 1 to 1024: " + bits);
            }
            newIv = spec.getIV();
        } else if (params instanceof IvParameterSpec) {
            newIv = ((IvParameterSpec) params).getIV();
        } else if (params != null) {
            throw new InvalidAlgorithmParameterException(
                "RC2 takes an RC2ParameterSpec or an IvParameterSpec");
        }
        init(opmode, key, bits, newIv, random);
    }

    /** Sets the key and the parameters held in an AlgorithmParameters. */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
                              SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        AlgorithmParameterSpec spec = null;
        if (params != null) {
            try {
                // RC2ParameterSpec is tried first so the effective key bits are kept; otherwise
                // only an IV is read.
                spec = params.getParameterSpec(RC2ParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                try {
                    spec = params.getParameterSpec(IvParameterSpec.class);
                } catch (InvalidParameterSpecException e2) {
                    throw new InvalidAlgorithmParameterException(
                        "RC2 parameters expected");
                }
            }
        }
        engineInit(opmode, key, spec, random);
    }

    /** Checks everything, then keys the engine and resets the state. */
    private void init(int opmode, Key key, int bits, byte[] newIv, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Unwrapping counts as decrypting and wrapping as encrypting.
        boolean decrypt = opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE;
        byte[] raw = rawKey(key);
        if (bits == 0) {
            // With no effective key bits given, a 16-byte key gives 128.
            bits = raw.length * 8;
        }
        if (cbc) {
            if (newIv == null) {
                if (decrypt) {
                    throw new InvalidAlgorithmParameterException(
                        "RC2 decryption in CBC mode needs the IV");
                }
                // Encryption without an IV gets a random one, which engineGetIV and
                // engineGetParameters return.
                newIv = new byte[BLOCK_SIZE];
                (random != null ? random : new SecureRandom()).nextBytes(newIv);
            } else if (newIv.length != BLOCK_SIZE) {
                throw new InvalidAlgorithmParameterException("the RC2 IV must be 8 bytes");
            }
        } else if (newIv != null) {
            throw new InvalidAlgorithmParameterException("ECB mode takes no IV");
        }
        // All checks come before this, so a failed init leaves the previous key and state
        // unchanged. The engine only turns single blocks; chaining is done in processBlocks.
        engine.init(!decrypt, new RC2Parameters(raw, bits));
        Arrays.fill(raw, (byte) 0);
        decrypting = decrypt;
        effectiveKeyBits = bits;
        iv = newIv;
        reset();
    }

    /** Returns the bytes of an RC2 key of 1 to 128 bytes. */
    private static byte[] rawKey(Key key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("no key given");
        }
        if (!"RC2".equalsIgnoreCase(key.getAlgorithm())) {
            throw new InvalidKeyException("not an RC2 key: " + key.getAlgorithm());
        }
        byte[] raw = key.getEncoded();
        if (raw == null || raw.length < 1 || raw.length > 128) {
            throw new InvalidKeyException("an RC2 key has 1 to 128 bytes");
        }
        return raw;
    }

    /** Goes back to the state right after init. */
    private void reset() {
        if (iv != null) {
            // The chain restarts from the IV; in ECB mode the chain is not used.
            System.arraycopy(iv, 0, chain, 0, BLOCK_SIZE);
        }
        Arrays.fill(buffer, (byte) 0);
        buffered = 0;
    }

    /** Turns len bytes, a multiple of the block size, in the current mode. */
    private void processBlocks(byte[] in, int inOff, int len, byte[] out, int outOff) {
        byte[] block = new byte[BLOCK_SIZE];
        for (int k = 0; k < len; k += BLOCK_SIZE) {
            // The input block is copied first so out may be the same array as in; when decrypting,
            // it also keeps the ciphertext for the chain.
            System.arraycopy(in, inOff + k, block, 0, BLOCK_SIZE);
            if (!decrypting) {
                if (cbc) {
                    for (int n = 0; n < BLOCK_SIZE; n++) {
                        block[n] ^= chain[n];
                    }
                }
                engine.processBlock(block, 0, out, outOff + k);
                if (cbc) {
                    // When encrypting, the next block chains to this ciphertext.
                    System.arraycopy(out, outOff + k, chain, 0, BLOCK_SIZE);
                }
            } else {
                engine.processBlock(block, 0, out, outOff + k);
                if (cbc) {
                    for (int n = 0; n < BLOCK_SIZE; n++) {
                        out[outOff + k + n] ^= chain[n];
                    }
                    // When decrypting, the chain takes the ciphertext saved before out was
                    // written.
                    System.arraycopy(block, 0, chain, 0, BLOCK_SIZE);
                }
            }
        }
    }

    /** Returns the number of bytes that an update can turn now. */
    private int updateLength(int inputLen) {
        int total = buffered + inputLen;
        if (padded && decrypting) {
            // the last block may hold the padding: keep it for doFinal
            return total > 0 ? ((total - 1) / BLOCK_SIZE) * BLOCK_SIZE : 0;
        }
        // Only whole blocks: 13 bytes give 8.
        return (total / BLOCK_SIZE) * BLOCK_SIZE;
    }

    /** Continues a multiple-part operation. */
    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // The array has exactly the size needed, so a ShortBufferException here would be a
        // provider error.
        byte[] out = new byte[updateLength(inputLen)];
        try {
            engineUpdate(input, inputOffset, inputLen, out, 0);
        } catch (ShortBufferException e) {
            throw new ProviderException(e);
        }
        return out;
    }

    /** Continues a multiple-part operation, writing into output. */
    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                               byte[] output, int outputOffset)
        throws ShortBufferException {
        int n = updateLength(inputLen);
        // Checked before any state changes, so a short buffer leaves the cipher as it was.
        if (n > 0 && (output == null || output.length - outputOffset < n)) {
            throw new ShortBufferException("RC2 update needs " + n + " output bytes");
        }
        // No whole block can be turned yet, so all input fits in the buffer.
        if (n == 0) {
            if (inputLen > 0) {
                System.arraycopy(input, inputOffset, buffer, buffered, inputLen);
            }
            buffered += inputLen;
            return 0;
        }
        // n >= buffered here: gather the buffer and the input it needs
        int fromInput = n - buffered;
        byte[] work = new byte[n];
        System.arraycopy(buffer, 0, work, 0, buffered);
        System.arraycopy(input, inputOffset, work, buffered, fromInput);
        int rest = inputLen - fromInput;
        // The leftover input, less than a block or the held-back last block, waits in the buffer.
        System.arraycopy(input, inputOffset + fromInput, buffer, 0, rest);
        buffered = rest;
        processBlocks(work, 0, n, output, outputOffset);
        Arrays.fill(work, (byte) 0);
        return n;
    }

    /** Finishes a multiple-part operation. */
    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {
        // The size is an upper bound when decrypting with padding; the result is trimmed below.
        byte[] out = new byte[engineGetOutputSize(inputLen)];
        int n;
        try {
            n = engineDoFinal(input, inputOffset, inputLen, out, 0);
        } catch (ShortBufferException e) {
            throw new ProviderException(e);
        }
        // No copy is made when the size was exact.
        if (n == out.length) {
            return out;
        }
        byte[] result = Arrays.copyOf(out, n);
        Arrays.fill(out, (byte) 0);
        return result;
    }

    /**
     * Finishes a multiple-part operation, writing into output, and goes
     * back to the state right after init. A ShortBufferException keeps the
     * state, so the call can be repeated with a larger buffer.
     */
    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                                byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        int total = buffered + inputLen;
        if (!decrypting) {
            int length = padded ? total + BLOCK_SIZE - total % BLOCK_SIZE : total;
            // This only happens without padding, when the input does not fill whole blocks.
            if (length % BLOCK_SIZE != 0) {
                // The buffered input is dropped on this error.
                reset();
                throw new IllegalBlockSizeException(
                    "RC2 input without padding must be a multiple of 8 bytes");
            }
            // Checked before anything is processed, so the call can be repeated with a larger
            // buffer.
            if (output == null || output.length - outputOffset < length) {
                throw new ShortBufferException("RC2 doFinal needs " + length + " output bytes");
            }
            byte[] work = gather(input, inputOffset, inputLen, length);
            // Padding bytes hold the padding length; without padding the range is empty.
            Arrays.fill(work, total, length, (byte) (length - total));
            processBlocks(work, 0, length, output, outputOffset);
            Arrays.fill(work, (byte) 0);
            reset();
            return length;
        }
        // With padding at least one block is needed; without padding empty input returns 0 bytes.
        if (total % BLOCK_SIZE != 0 || (padded && total == 0)) {
            reset();
            throw new IllegalBlockSizeException(
                "RC2 ciphertext must be a non-empty multiple of 8 bytes");
        }
        // processBlocks moves the chain on; it is restored if the output buffer turns out to be
        // short, and the buffer itself is left untouched.
        byte[] savedChain = chain.clone();
        byte[] work = gather(input, inputOffset, inputLen, total);
        try {
            processBlocks(work, 0, total, work, 0);
            int length = total;
            if (padded) {
                length = total - padLength(work, total);
            }
            // A zero-length result needs no output buffer.
            if (length > 0 && (output == null || output.length - outputOffset < length)) {
                System.arraycopy(savedChain, 0, chain, 0, BLOCK_SIZE);
                throw new ShortBufferException("RC2 doFinal needs " + length + " output bytes");
            }
            System.arraycopy(work, 0, output, outputOffset, length);
            reset();
            return length;
        } catch (BadPaddingException e) {
            reset();
            throw e;
        } finally {
            Arrays.fill(work, (byte) 0);
        }
    }

    /** Returns the buffered bytes followed by the input, in an array of size bytes. */
    private byte[] gather(byte[] input, int inputOffset, int inputLen, int size) {
        byte[] work = new byte[size];
        System.arraycopy(buffer, 0, work, 0, buffered);
        if (inputLen > 0) {
            System.arraycopy(input, inputOffset, work, buffered, inputLen);
        }
        return work;
    }

    /** Checks the PKCS #5 padding at the end of the plaintext and returns its length. */
    private static int padLength(byte[] plain, int length) throws BadPaddingException {
        // At least one block is present here, so the last byte exists.
        int padLength = plain[length - 1] & 0xff;
        if (padLength < 1 || padLength > BLOCK_SIZE) {
            throw new BadPaddingException("bad RC2 padding");
        }
        for (int k = length - padLength; k < length; k++) {
            if ((plain[k] & 0xff) != padLength) {
                throw new BadPaddingException("bad RC2 padding");
            }
        }
        return padLength;
    }
}

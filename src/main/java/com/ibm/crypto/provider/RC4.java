package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The RC4 stream cipher. It has no mode, padding, IV or parameters;
 * doFinal goes back to the start of the key stream.
 */
final class RC4 extends CipherSpi {

    /**
     * The engine keeps its place in the key stream between calls, so each update continues where
     * the previous one stopped until doFinal resets it.
     */
    private final RC4Engine engine = new RC4Engine();

    /** Creates an RC4 cipher that still needs its key. */
    RC4() {
    }

    /** Accepts only "ECB", the name that stands for no mode. */
    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (mode == null || !mode.equalsIgnoreCase("ECB")) {
            throw new NoSuchAlgorithmException("RC4 has no mode: " + mode);
        }
    }

    /** Accepts only "NoPadding". */
    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (padding == null || !padding.equalsIgnoreCase("NoPadding")) {
            throw new NoSuchPaddingException("RC4 has no padding: " + padding);
        }
    }

    /** Returns 0: a stream cipher has no block. */
    @Override
    protected int engineGetBlockSize() {
        return 0;
    }

    /** Returns inputLen: every input byte gives one output byte at once. */
    @Override
    protected int engineGetOutputSize(int inputLen) {
        return inputLen;
    }

    /** Returns null: RC4 takes no IV. */
    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    /** Returns null: RC4 takes no parameters. */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    /**
     * Sets the key, an "RC4" or "ARCFOUR" key of 1 to 256 bytes. Encryption
     * and decryption are the same operation.
     */
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("no key given");
        }
        String algorithm = key.getAlgorithm();
        // "ARCFOUR" is accepted as another name; case is ignored.
        if (!"RC4".equalsIgnoreCase(algorithm) && !"ARCFOUR".equalsIgnoreCase(algorithm)) {
            throw new InvalidKeyException("not an RC4 key: " + algorithm);
        }
        byte[] raw = key.getEncoded();
        // A key with no encoding or an unusable length is refused before the engine is touched, so
        // a failed init leaves any earlier key in place.
        if (raw == null || raw.length < 1 || raw.length > 256) {
            throw new InvalidKeyException("an RC4 key has 1 to 256 bytes");
        }
        // XOR with the key stream is its own inverse, so opmode is not passed on and true serves
        // both directions.
        engine.init(true, new KeyParameter(raw));
        // Clears the encoded bytes once the engine has been keyed.
        Arrays.fill(raw, (byte) 0);
    }

    /** Sets the key; parameters are refused. */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
                              SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("RC4 takes no parameters");
        }
        engineInit(opmode, key, random);
    }

    /** Sets the key; parameters are refused. */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
                              SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("RC4 takes no parameters");
        }
        engineInit(opmode, key, random);
    }

    /** Continues a multiple-part operation. */
    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // Allocated even for zero length, so an empty update returns an empty array, not null; the
        // engine is skipped then, so input may be null.
        byte[] out = new byte[inputLen];
        if (inputLen > 0) {
            engine.processBytes(input, inputOffset, inputLen, out, 0);
        }
        return out;
    }

    /** Continues a multiple-part operation, writing into output. */
    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                               byte[] output, int outputOffset)
        throws ShortBufferException {
        // Returns before the space check, so an empty update needs no output buffer.
        if (inputLen == 0) {
            return 0;
        }
        if (output == null || output.length - outputOffset < inputLen) {
            throw new ShortBufferException("RC4 needs " + inputLen + " output bytes");
        }
        // Only output that starts inside the input range, after its start, needs this. Example:
        // input at 0, output at 4, 10 bytes; writing result 0 to index 4 would replace input byte
        // 4.
        if (input == output && inputOffset < outputOffset
            && outputOffset < inputOffset + inputLen) {
            // a byte would be overwritten before it is read
            input = Arrays.copyOfRange(input, inputOffset, inputOffset + inputLen);
            inputOffset = 0;
        }
        engine.processBytes(input, inputOffset, inputLen, output, outputOffset);
        return inputLen;
    }

    /** Finishes a multiple-part operation and restarts the key stream. */
    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
        byte[] out = engineUpdate(input, inputOffset, inputLen);
        // The next update starts again from the first byte of the key stream.
        engine.reset();
        return out;
    }

    /**
     * Finishes a multiple-part operation, writing into output, and
     * restarts the key stream.
     */
    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                                byte[] output, int outputOffset)
        throws ShortBufferException {
        int n = engineUpdate(input, inputOffset, inputLen, output, outputOffset);
        engine.reset();
        return n;
    }
}

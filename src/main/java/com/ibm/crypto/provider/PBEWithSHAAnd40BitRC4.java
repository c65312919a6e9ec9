/*
 * Implements a password-based cipher that derives a 40-bit RC4 key from a PBE key and hands all
 * data processing to an RC4 engine. engineInit takes the salt and iteration count from a
 * PBEParameterSpec or draws an 8-byte random salt. It then masks the key bytes into a 7-bit
 * password and derives 5 key bytes with PBEKeyDerivation; no IV is derived. The salt and count
 * stay in fields for engineGetParameters to export. Mode and padding cannot be set, and wrap and
 * unwrap push the key bytes through engineDoFinal.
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
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd40BitRC4
        extends CipherSpi {
    /**
     * Stream engine that does all data work; only engineInit keys it.
     */
    protected RC4 cipher;
    /**
     * Null until an engineInit call sets it; while it is null, engineGetParameters returns null.
     */
    protected byte[] salt;
    /**
     * Used when no spec is supplied; a spec-based init overwrites it, and a later init without a
     * spec keeps the current value.
     */
    protected int iterationCount = 10;

    private static final String[] strings;

    // Decodes the obfuscated message table.
    static {
        // The same state-machine pattern with a different position-modulo-5 XOR key. Each pass
        // stores one decoded entry and moves to the next state, and state 11 fills the last of the
        // 13 slots.
        String[] table = new String[13];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int next = -1;
        while (true) {
            int state = next;
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; ++i) {
                chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 20 : (i % 5 == 1 ? 64 : (i % 5 == 2 ? 25 : (i % 5 == 3 ? 10 : 29)))));
            }
            String decoded = new String(chars).intern();
            switch (state) {
                default: {
                    target[index] = decoded;
                    target = table;
                    index = 1;
                    encoded = "";
                    next = 0;
                    continue;
                }
                case 0: {
                    target[index] = decoded;
                    target = table;
                    index = 2;
                    encoded = "";
                    next = 1;
                    continue;
                }
                case 1: {
                    target[index] = decoded;
                    target = table;
                    index = 3;
                    encoded = "";
                    next = 2;
                    continue;
                }
                case 2: {
                    target[index] = decoded;
                    target = table;
                    index = 4;
                    encoded = "";
                    next = 3;
                    continue;
                }
                case 3: {
                    target[index] = decoded;
                    target = table;
                    index = 5;
                    encoded = "";
                    next = 4;
                    continue;
                }
                case 4: {
                    target[index] = decoded;
                    target = table;
                    index = 6;
                    encoded = "";
                    next = 5;
                    continue;
                }
                case 5: {
                    target[index] = decoded;
                    target = table;
                    index = 7;
                    encoded = "";
                    next = 6;
                    continue;
                }
                case 6: {
                    target[index] = decoded;
                    target = table;
                    index = 8;
                    encoded = "";
                    next = 7;
                    continue;
                }
                case 7: {
                    target[index] = decoded;
                    target = table;
                    index = 9;
                    encoded = "";
                    next = 8;
                    continue;
                }
                case 8: {
                    target[index] = decoded;
                    target = table;
                    index = 10;
                    encoded = "";
                    next = 9;
                    continue;
                }
                case 9: {
                    target[index] = decoded;
                    target = table;
                    index = 11;
                    encoded = "";
                    next = 10;
                    continue;
                }
                case 10: {
                    target[index] = decoded;
                    target = table;
                    index = 12;
                    encoded = "";
                    next = 11;
                    continue;
                }
                case 11: {
                    target[index] = decoded;
                    // Published only after every slot is filled.
                    strings = table;
                    break;
                }
            }
            break;
        }
    }

    public PBEWithSHAAnd40BitRC4() throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Construction fails with an unchecked SecurityException unless the provider's
        // verification of this class succeeds.
        if (!IBMJCE.isVerified(this.getClass())) {
            throw new SecurityException(strings[2]);
        }
        this.cipher = new RC4();
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Every call fails, even with null, because the RC4 stream cipher has no selectable mode.
        throw new NoSuchAlgorithmException(strings[0]);
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        // Every call fails, even with null, because the RC4 stream cipher takes no padding.
        throw new NoSuchPaddingException(strings[8]);
    }

    @Override
    protected int engineGetBlockSize() {
        return this.cipher.engineGetBlockSize();
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return this.cipher.engineGetOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
        // engineInit gives the RC4 engine no IV; this returns whatever the engine reports.
        return this.cipher.engineGetIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters algorithmParameters = null;
        // Before an init has set a salt, there are no parameters to export.
        if (this.salt == null) {
            return null;
        }
        PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(this.salt, this.iterationCount);
        try {
            // The algorithm name is the same entry that engineInit requires as the key-algorithm
            // prefix. Lookup and init failures become unchecked because this method cannot throw
            // checked exceptions.
            algorithmParameters = AlgorithmParameters.getInstance(strings[5], strings[10]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[9]);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[9]);
        }
        try {
            algorithmParameters.init(pbeParameterSpec);
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(strings[11]);
        }
        return algorithmParameters;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // Decrypt (2) and unwrap (4) are refused here because they need the salt and count used
        // when encrypting.
        if (opmode != 2 && opmode != 4) {
            try {
                // Encrypt and wrap continue with a null spec so that a random salt is drawn;
                // parameter errors are rethrown unchecked.
                this.engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new RuntimeException(e.getMessage());
            }
        } else {
            throw new InvalidKeyException(strings[6]);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec algorithmParameterSpec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // In this overload only decrypt mode demands a spec; the three-argument overload refuses
        // unwrap as well.
        if (opmode == 2 && algorithmParameterSpec == null) {
            throw new InvalidAlgorithmParameterException(strings[6]);
        }
        try {
            // The key's algorithm, upper-cased, must start with the same entry used for the
            // parameters algorithm; a null key fails the same check.
            if (key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[5])) {
                throw new InvalidKeyException(strings[4]);
            }
            if (algorithmParameterSpec == null) {
                // With no spec, an 8-byte random salt is drawn and the iteration count keeps its
                // current value.
                this.salt = new byte[8];
                random.nextBytes(this.salt);
            } else if (algorithmParameterSpec instanceof PBEParameterSpec) {
                // A supplied salt is taken at whatever length it has; no minimum is checked here.
                this.salt = ((PBEParameterSpec) algorithmParameterSpec).getSalt();
                this.iterationCount = ((PBEParameterSpec) algorithmParameterSpec).getIterationCount();
            } else {
                throw new InvalidAlgorithmParameterException(strings[3]);
            }
            byte[] keyBytes = key.getEncoded();
            char[] password = new char[keyBytes.length];
            // Each key byte keeps only its low 7 bits as a password char; for example, byte 0xFF
            // becomes char 0x7F.
            for (int i = 0; i < password.length; ++i) {
                password[i] = (char) (keyBytes[i] & 0x7F);
            }
            // The copied encoded key is zeroed once the password exists.
            Arrays.fill(keyBytes, (byte) 0);
            // Derivation id 1 gives the 5-byte (40-bit) key. Only one derivation runs, so the
            // password is blanked right after it.
            keyBytes = PBEKeyDerivation.deriveKey((byte) 1, strings[7], password, this.salt, this.iterationCount, 5);
            Arrays.fill(password, ' ');
            RC4SecretKey secretKey = new RC4SecretKey(keyBytes);
            // RC4 is initialised without parameter specs, passing on the mode and the random
            // source.
            this.cipher.engineInit(opmode, secretKey, random);
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm during derivation is reported as an invalid key.
            throw new InvalidKeyException(e.toString());
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters algorithmParameters, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        AlgorithmParameterSpec algorithmParameterSpec = null;
        // Null parameters become a null spec; otherwise only a PBEParameterSpec view is accepted.
        if (algorithmParameters != null) {
            try {
                algorithmParameterSpec = algorithmParameters.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(strings[1]);
            }
        }
        this.engineInit(opmode, key, algorithmParameterSpec, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return this.cipher.engineUpdate(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        return this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        return this.cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Returns 40 whatever key is passed, matching the 5 bytes engineInit asks the derivation
        // for.
        return 40;
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] encoded;
        byte[] wrapped = null;
        try {
            // The key's encoded form is encrypted in one doFinal; a null or empty encoding cannot
            // be wrapped.
            encoded = key.getEncoded();
            if (encoded == null || encoded.length == 0) {
                throw new InvalidKeyException(strings[12]);
            }
            wrapped = this.engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException e) {
            // a padding failure yields a null result
        }
        return wrapped;
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] encoded;
        Key key = null;
        try {
            // The whole wrapped array is processed in one call; a padding or block-size failure
            // becomes an InvalidKeyException with no message.
            encoded = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }
        // Types 1, 2 and 3 match Cipher.PUBLIC_KEY, PRIVATE_KEY and SECRET_KEY; any other value
        // returns null.
        switch (wrappedKeyType) {
            case 1: {
                key = ConstructKeys.createPublicKey(encoded, wrappedKeyAlgorithm);
                break;
            }
            case 2: {
                key = ConstructKeys.createPrivateKey(encoded, wrappedKeyAlgorithm);
                break;
            }
            case 3: {
                key = ConstructKeys.createSecretKey(encoded, wrappedKeyAlgorithm);
            }
        }
        return key;
    }
}

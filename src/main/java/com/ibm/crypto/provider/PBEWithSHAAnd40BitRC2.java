/*
 * Implements a password-based cipher that turns a PBE key into a 40-bit RC2 cipher and hands all
 * data processing to an RC2 engine. engineInit is the only path that keys that engine. It takes a
 * salt and iteration count from a PBEParameterSpec or draws a random salt. It then masks the key
 * bytes into a 7-bit password and derives a 5-byte key and an 8-byte IV with PBEKeyDerivation. The
 * salt and count stay in fields so engineGetParameters can export them, because decryption cannot
 * start without them. Wrapping and unwrapping run the key's encoded bytes through engineDoFinal.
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
import javax.crypto.spec.RC2ParameterSpec;

public final class PBEWithSHAAnd40BitRC2
        extends CipherSpi {
    /**
     * RC2 engine that does all block work; engineInit keys it, and block size, output size, IV and
     * data calls are passed straight to it.
     */
    protected RC2 cipher;
    /**
     * Null until an engineInit call sets it; while it is null, engineGetParameters reports no
     * parameters.
     */
    protected byte[] salt;
    private static final int SALT_LENGTH = 20;
    /**
     * Used when no spec is supplied; a spec-based init overwrites it, and a later init without a
     * spec keeps whatever value is here.
     */
    protected int iterationCount = 10;

    private static final String[] strings;

    // Decodes the obfuscated message table.
    static {
        // Works as a state machine. Each pass XORs every char of the current encoded text with a
        // key picked by position modulo 5, interns the result and stores it at the current index.
        // It then sets the next index and state. The first pass runs the default case, and state
        // 65 fills the last of the 16 slots.
        String[] table = new String[16];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int next = -1;
        while (true) {
            int state = next;
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; ++i) {
                chars[i] = (char) (chars[i] ^ (i % 5 < 2 ? 60 : (i % 5 != 2 ? (i % 5 < 4 ? 65 : 123) : 56)));
            }
            String decoded = new String(chars).intern();
            switch (state) {
                default: {
                    target[index] = decoded;
                    target = table;
                    index = 1;
                    encoded = "";
                    next = 51;
                    continue;
                }
                case 51: {
                    target[index] = decoded;
                    target = table;
                    index = 2;
                    encoded = "";
                    next = 52;
                    continue;
                }
                case 52: {
                    target[index] = decoded;
                    target = table;
                    index = 3;
                    encoded = "";
                    next = 53;
                    continue;
                }
                case 53: {
                    target[index] = decoded;
                    target = table;
                    index = 4;
                    encoded = "";
                    next = 54;
                    continue;
                }
                case 54: {
                    target[index] = decoded;
                    target = table;
                    index = 5;
                    encoded = "";
                    next = 55;
                    continue;
                }
                case 55: {
                    target[index] = decoded;
                    target = table;
                    index = 6;
                    encoded = "";
                    next = 56;
                    continue;
                }
                case 56: {
                    target[index] = decoded;
                    target = table;
                    index = 7;
                    encoded = "";
                    next = 57;
                    continue;
                }
                case 57: {
                    target[index] = decoded;
                    target = table;
                    index = 8;
                    encoded = "";
                    next = 58;
                    continue;
                }
                case 58: {
                    target[index] = decoded;
                    target = table;
                    index = 9;
                    encoded = "";
                    next = 59;
                    continue;
                }
                case 59: {
                    target[index] = decoded;
                    target = table;
                    index = 10;
                    encoded = "";
                    next = 60;
                    continue;
                }
                case 60: {
                    target[index] = decoded;
                    target = table;
                    index = 11;
                    encoded = "";
                    next = 61;
                    continue;
                }
                case 61: {
                    target[index] = decoded;
                    target = table;
                    index = 12;
                    encoded = "";
                    next = 62;
                    continue;
                }
                case 62: {
                    target[index] = decoded;
                    target = table;
                    index = 13;
                    encoded = "";
                    next = 63;
                    continue;
                }
                case 63: {
                    target[index] = decoded;
                    target = table;
                    index = 14;
                    encoded = "";
                    next = 64;
                    continue;
                }
                case 64: {
                    target[index] = decoded;
                    target = table;
                    index = 15;
                    encoded = "";
                    next = 65;
                    continue;
                }
                case 65: {
                    target[index] = decoded;
                    // The static field is assigned only after every slot has been filled, so code
                    // reading it never sees a partial table.
                    strings = table;
                    break;
                }
            }
            break;
        }
    }

    public PBEWithSHAAnd40BitRC2() throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Construction fails with an unchecked SecurityException unless the provider's
        // verification of this class succeeds.
        if (!IBMJCE.isVerified(this.getClass())) {
            throw new SecurityException(strings[3]);
        }
        // RC2 gets the same mode and padding entries that engineSetMode and engineSetPadding
        // accept, so those setters can only confirm this fixed choice.
        this.cipher = new RC2(strings[4], strings[0]);
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Null is a no-op; any other name must match the fixed mode, ignoring case.
        if (mode != null && !mode.equalsIgnoreCase(strings[4])) {
            throw new NoSuchAlgorithmException(strings[6] + mode);
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        // Null is a no-op; any other name must match the fixed padding, ignoring case.
        if (padding != null && !padding.equalsIgnoreCase(strings[0])) {
            throw new NoSuchPaddingException(strings[1] + padding);
        }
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
        // The IV handed to RC2 is the 8-byte value that engineInit derives with id 2; this method
        // returns whatever the engine reports.
        return this.cipher.engineGetIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters algorithmParameters = null;
        // Before an init has set a salt, there are no parameters to export.
        if (this.salt == null) {
            return null;
        }
        // Bundles the current salt and count so a decrypting party can pass them back into
        // engineInit.
        PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(this.salt, this.iterationCount);
        try {
            // The algorithm name is the same table entry that engineInit requires as the
            // key-algorithm prefix. Lookup failures are rethrown unchecked because this method
            // cannot throw checked exceptions.
            algorithmParameters = AlgorithmParameters.getInstance(strings[8], strings[10]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[9]);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[9]);
        }
        try {
            algorithmParameters.init(pbeParameterSpec);
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(strings[7]);
        }
        return algorithmParameters;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // Decrypt (2) and unwrap (4) need the salt and count used at encryption, so they cannot
        // start without parameters.
        if (opmode != 2 && opmode != 4) {
            try {
                // Encrypt and wrap go on with a null spec, which makes the full init generate a
                // random salt. A parameter error becomes unchecked because this overload may only
                // throw InvalidKeyException.
                this.engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new RuntimeException(e.getMessage());
            }
        } else {
            throw new InvalidKeyException(strings[11]);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec algorithmParameterSpec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // The same rule as the three-argument overload: decrypt and unwrap need explicit
        // parameters.
        if ((opmode == 2 || opmode == 4) && algorithmParameterSpec == null) {
            throw new InvalidAlgorithmParameterException(strings[11]);
        }
        try {
            // The key's algorithm, upper-cased, must start with the table entry also used for the
            // parameters algorithm; a null key fails the same check.
            if (key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[8])) {
                throw new InvalidKeyException(strings[13]);
            }
            if (algorithmParameterSpec == null) {
                // With no spec, a new 20-byte salt is drawn and the iteration count keeps its
                // current value.
                this.salt = new byte[SALT_LENGTH];
                random.nextBytes(this.salt);
            } else if (algorithmParameterSpec instanceof PBEParameterSpec) {
                this.salt = ((PBEParameterSpec) algorithmParameterSpec).getSalt();
                // Supplied salts shorter than 8 bytes are rejected; longer ones are used as given.
                if (this.salt.length < 8) {
                    throw new InvalidAlgorithmParameterException(strings[15]);
                }
                this.iterationCount = ((PBEParameterSpec) algorithmParameterSpec).getIterationCount();
            } else {
                throw new InvalidAlgorithmParameterException(strings[12]);
            }
            byte[] keyBytes = key.getEncoded();
            // Each key byte becomes one password char holding only its low 7 bits; for example,
            // byte 0xC1 becomes char 0x41.
            char[] password = new char[keyBytes.length];
            for (int i = 0; i < password.length; ++i) {
                password[i] = (char) (keyBytes[i] & 0x7F);
            }
            // The copied encoded key is zeroed as soon as the password has been built from it.
            Arrays.fill(keyBytes, (byte) 0);
            // Derivation id 1 turns password, salt and count into the 5-byte (40-bit) RC2 key.
            keyBytes = PBEKeyDerivation.deriveKey((byte) 1, strings[14], password, this.salt, this.iterationCount, 5);
            RC2SecretKey secretKey = new RC2SecretKey(keyBytes);
            // Derivation id 2 on the same inputs gives the 8-byte IV. The password is blanked only
            // after this step because both derivations need it.
            keyBytes = PBEKeyDerivation.deriveKey((byte) 2, strings[14], password, this.salt, this.iterationCount, 8);
            Arrays.fill(password, ' ');
            // Effective key bits are set to 40, matching the 5-byte derived key and the size that
            // engineGetKeySize reports.
            RC2ParameterSpec rc2ParameterSpec = new RC2ParameterSpec(40, keyBytes);
            this.cipher.engineInit(opmode, secretKey, rc2ParameterSpec, random);
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm during derivation is reported as an invalid key.
            throw new InvalidKeyException(e.toString());
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters algorithmParameters, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        AlgorithmParameterSpec algorithmParameterSpec = null;
        // Null parameters become a null spec, so the decrypt/unwrap check in the spec overload
        // still applies.
        if (algorithmParameters != null) {
            try {
                // Only a PBEParameterSpec view of the parameters is accepted; parameters that
                // cannot produce one are rejected.
                algorithmParameterSpec = algorithmParameters.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(strings[5]);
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
            // The key's encoded form is encrypted in one doFinal using the cipher's current init
            // state; a null or empty encoding cannot be wrapped.
            encoded = key.getEncoded();
            if (encoded == null || encoded.length == 0) {
                throw new InvalidKeyException(strings[2]);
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
            // The whole wrapped array is decrypted in one call; a padding or block-size failure
            // becomes an InvalidKeyException with no message.
            encoded = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }
        // Types 1, 2 and 3 match Cipher.PUBLIC_KEY, PRIVATE_KEY and SECRET_KEY; any other type
        // value leaves the result null.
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

/*
 * Runs the provider's block ciphers, key wrap, key generators and algorithm parameters through the
 * JCA by name, checking round trips, a known-answer block, a known wrapped key, key lengths and
 * parity, and that bad keys are refused with InvalidKeyException. hex turns the test vectors into
 * bytes and is shared with ModeEngineTest.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

/**
 * The symmetric services of the provider, through the JCA.
 */
class SymmetricServicesTest {

    private static final String PROVIDER = "IBMJCE";

    private static final byte[] DATA = "Sixty-four bytes of data, four AES blocks or eight DES blocks...".getBytes();

    @BeforeAll
    static void addProvider() {
        if (Security.getProvider(PROVIDER) == null) {
            Security.addProvider(new IBMJCE());
        }
    }

    /**
     * Builds and initialises a new cipher on each call with only a key, so it gets the provider's
     * default mode and padding for the bare algorithm name and no IV.
     */
    private static byte[] crypt(String algorithm, int mode, Key key, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm, PROVIDER);
        cipher.init(mode, key);
        return cipher.doFinal(input);
    }

    @ParameterizedTest
    @CsvSource({"AES, 16", "Blowfish, 16", "DES, 8", "DESede, 24", "Mars, 32"})
    void encryptsAndDecryptsInTheDefaultMode(String algorithm, int keyBytes) throws Exception {
        byte[] keyData = new byte[keyBytes];
        for (int i = 0; i < keyData.length; i++) {
            keyData[i] = (byte) (i * 7 + 1);
        }
        SecretKey key = new SecretKeySpec(keyData, algorithm);
        byte[] encrypted = crypt(algorithm, Cipher.ENCRYPT_MODE, key, DATA);
        // Equal lengths show no padding is added to 64 bytes, where PKCS #5 would add a whole
        // block, 72 bytes for DES or 80 for AES; decryption through a new cipher with no IV must
        // give the data back.
        assertEquals(DATA.length, encrypted.length);
        assertFalse(java.util.Arrays.equals(DATA, encrypted));
        assertArrayEquals(DATA, crypt(algorithm, Cipher.DECRYPT_MODE, key, encrypted));
    }

    @Test
    void aesMatchesTheStandardVector() throws Exception {
        SecretKey key = new SecretKeySpec(hex("009e604a6e419cd6a010ed980eea3d8a"), "AES");
        // One block through the default AES transformation must give the known ciphertext.
        assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a"),
            crypt("AES", Cipher.ENCRYPT_MODE, key, hex("00112233445566778899aabbccddeeff")));
    }

    @Test
    void sealRefusesItsKeysWhileItsTableIsEmpty() throws Exception {
        SecretKey key = KeyGenerator.getInstance("Seal", PROVIDER).generateKey();
        // The Seal generator issues a key, yet the cipher must refuse it at init.
        assertThrows(InvalidKeyException.class, () -> crypt("Seal", Cipher.ENCRYPT_MODE, key, DATA));
    }

    @Test
    void aesWrapWrapsAndUnwrapsAKey() throws Exception {
        SecretKey kek = new SecretKeySpec(hex("009e604a6e419cd6a010ed980eea3d8a"), "AES");
        SecretKey key = new SecretKeySpec(hex("00112233445566778899aabbccddeeff"), "AES");
        Cipher cipher = Cipher.getInstance("AESWrap", PROVIDER);
        cipher.init(Cipher.WRAP_MODE, kek);
        // The wrapped form is 24 bytes, the 16-byte key plus one 8-byte block.
        byte[] wrapped = cipher.wrap(key);
        // RFC 3394, 4.1: 128-bit key data with a 128-bit key encryption key
        assertArrayEquals(hex("1fa68b0a8112b447aef34bd8fb5a7b829d3e862371d2cfe5"), wrapped);
        // The same Cipher is re-initialised to unwrap, and the key must come back with its
        // original bytes.
        cipher.init(Cipher.UNWRAP_MODE, kek);
        assertArrayEquals(key.getEncoded(), cipher.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded());
    }

    @ParameterizedTest
    @CsvSource({"Blowfish, 128, 16", "Mars, 256, 32", "ARCFOUR, 128, 16", "HmacMD2, 0, 16", "HmacMD5, 0, 64",
        "HmacSHA1, 0, 64", "HmacSHA224, 0, 64", "HmacSHA256, 0, 64", "HmacSHA384, 0, 128",
        "HmacSHA512, 256, 32", "Seal, 0, 20"})
    void generatesKeysOfTheAskedOrDefaultLength(String algorithm, int bits, int bytes) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(algorithm, PROVIDER);
        // A bits value of 0 leaves the generator at its default size; otherwise the size is in
        // bits, so HmacSHA512 with 256 gives 32 bytes. Two keys in a row must differ.
        if (bits != 0) {
            generator.init(bits);
        }
        SecretKey key = generator.generateKey();
        assertEquals(bytes, key.getEncoded().length);
        assertFalse(java.util.Arrays.equals(key.getEncoded(), generator.generateKey().getEncoded()));
    }

    @Test
    void generatesDESedeKeysWithOddParity() throws Exception {
        byte[] key = KeyGenerator.getInstance("DESede", PROVIDER).generateKey().getEncoded();
        assertEquals(24, key.length);
        for (byte b : key) {
            // Odd parity: every byte has an odd number of bits set.
            assertEquals(1, Integer.bitCount(b & 0xff) % 2);
        }
        // with no size asked for, the key has three parts: the third is not the first again
        assertFalse(java.util.Arrays.equals(key, 0, 8, key, 16, 24));
    }

    @ParameterizedTest
    @CsvSource({"Blowfish", "DESede"})
    void parametersEncodeAndDecodeTheirIV(String algorithm) throws Exception {
        byte[] iv = hex("0102030405060708");
        AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm, PROVIDER);
        params.init(new IvParameterSpec(iv));
        byte[] encoded = params.getEncoded();
        // The encoding is a DER OCTET STRING: tag 04, length 08, then the eight IV bytes.
        assertArrayEquals(hex("04080102030405060708"), encoded);
        AlgorithmParameters decoded = AlgorithmParameters.getInstance(algorithm, PROVIDER);
        decoded.init(encoded);
        assertArrayEquals(encoded, decoded.getEncoded());
    }

    @ParameterizedTest
    @CsvSource({"AES, AES, 15", "DES, DES, 7", "DESede, DESede, 20", "Blowfish, Blowfish, 3",
        "Mars, Mars, 15"})
    void refusesAWrongKeySizeOrType(String cipher, String keyAlgorithm, int keyBytes) throws Exception {
        // An all-zero key of each listed length must be refused at init with InvalidKeyException.
        Key key = new SecretKeySpec(new byte[keyBytes], keyAlgorithm);
        assertThrows(InvalidKeyException.class, () -> crypt(cipher, Cipher.ENCRYPT_MODE, key, DATA));
    }

    @Test
    void refusesAPublicKey() throws Exception {
        Key key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
        assertThrows(InvalidKeyException.class, () -> crypt("AES", Cipher.ENCRYPT_MODE, key, DATA));
    }

    @Test
    void verifiesOnlyItsOwnClasses() {
        // AESCipher passes, while a runtime class and this test class, although in the same
        // package, do not.
        assertTrue(IBMJCE.isVerified(AESCipher.class));
        assertFalse(IBMJCE.isVerified(String.class));
        assertFalse(IBMJCE.isVerified(getClass()));
    }

    /**
     * Reads two hex digits per byte, so 0aff gives 10 and -1 after the narrowing cast; a trailing
     * odd digit is ignored and a non-hex pair throws NumberFormatException.
     */
    static byte[] hex(String text) {
        byte[] result = new byte[text.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }
}

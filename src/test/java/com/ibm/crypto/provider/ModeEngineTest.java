/*
 * Drives the provider's feedback engines directly, outside the JCA, with AES as their core: each
 * engine encrypts a fixed input in one final call, the result must equal SunJCE's AES in the same
 * mode without padding, and after reset the same engine must decrypt it back. Further tests check
 * the CBC engine's refusals and PKCS5Padding's arithmetic.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

/**
 * The mode engines and paddings, against the JDK's own AES modes.
 */
class ModeEngineTest {

    private static final SecretKeySpec KEY = new SecretKeySpec(new byte[16], "AES");

    private static final IvParameterSpec IV = new IvParameterSpec(SymmetricServicesTest.hex("000102030405060708090a0b0c0d0e0f"));

    private static FeedbackCipher engine(String mode) throws Exception {
        switch (mode) {
            case "CBC": return new CBCEngine();
            case "CFB8": return new CFBEngine(1);
            case "CFB": return new CFBEngine(16);
            case "OFB": return new OFBEngine(16);
            case "PCBC": return new PCBCEngine();
            case "CTR": return new CTSEngine();
            default: return new CounterEngine(new AESKeyHolder());
        }
    }

    /**
     * 48 is three whole AES blocks for CBC and PCBC; 37 is two blocks and five bytes for the other
     * modes, and CTS also runs on exactly two blocks, 32.
     */
    @ParameterizedTest
    @CsvSource({"CBC, 48", "CFB8, 37", "CFB, 37", "OFB, 37", "PCBC, 48", "CTR, 37", "CTS, 37", "CTS, 32"})
    void matchesTheJdkAndDecryptsBack(String mode, int length) throws Exception {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) i;
        }
        Cipher jdk = Cipher.getInstance("AES/" + mode + "/NoPadding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, KEY, IV);
        FeedbackCipher engine = engine(mode);
        // CounterEngine received its AES core in engine(), so only the other engines get one
        // through setCore before init.
        if (!(engine instanceof CounterEngine)) {
            engine.setCore(new AESKeyHolder());
        }
        engine.init(KEY, IV);
        byte[] encrypted = new byte[length];
        engine.encryptFinal(data, 0, length, encrypted, 0);
        assertArrayEquals(jdk.doFinal(data), encrypted);
        // reset must restore the state left by init, since the same engine then decrypts with the
        // same IV.
        engine.reset();
        byte[] decrypted = new byte[length];
        engine.decryptFinal(encrypted, 0, length, decrypted, 0);
        assertArrayEquals(data, decrypted);
    }

    @Test
    void refusesABadIvAndAPartialBlock() throws Exception {
        CBCEngine cbc = new CBCEngine();
        cbc.setCore(new AESKeyHolder());
        // An 8-byte IV is refused for AES's 16-byte block, and a non-final encrypt of 20 bytes,
        // one block and four, is refused as a partial block.
        assertThrows(java.security.InvalidAlgorithmParameterException.class,
            () -> cbc.init(KEY, new IvParameterSpec(new byte[8])));
        cbc.init(KEY, IV);
        assertThrows(IllegalBlockSizeException.class, () -> cbc.encrypt(new byte[20], 0, 20, new byte[20], 0));
        assertThrows(java.security.NoSuchAlgorithmException.class, () -> cbc.setCore(new CBCEngine()));
    }

    @Test
    void pkcs5PaddingPadsAndChecks() throws Exception {
        PKCS5Padding padding = new PKCS5Padding(8);
        assertEquals(8, padding.padLength(16));
        byte[] block = new byte[16];
        // padLength(13) is 8 - 5 = 3, so bytes 13 to 15 become 3 and unpad returns 13; changing
        // byte 14 breaks the run, and an all-zero block fails because a pad of 0 is out of range.
        padding.padWithLen(block, 13, padding.padLength(13));
        assertEquals(3, block[15]);
        assertEquals(13, padding.unpad(block, 0, 16));
        block[14] = 9;
        assertEquals(-1, padding.unpad(block, 0, 16));
        assertEquals(-1, padding.unpad(new byte[8], 0, 8));
        // what is left for the final call after updates in a short-segment mode need not be whole blocks
        block[14] = 3;
        // With offset 3 and length 13, the last three bytes of the range are 3 again, giving 13 -
        // 3 = 10.
        assertEquals(10, padding.unpad(block, 3, 13));
    }
}

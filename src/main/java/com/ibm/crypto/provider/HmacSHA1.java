/*
 * Computes an HMAC with a MessageDigest looked up in the constructor and a 64-byte block.
 * engineInit turns the secret key into inner and outer pads. engineUpdate streams message bytes
 * into the digest after the inner pad, and engineDoFinal hashes the outer pad with the inner
 * result. The needsInnerPad flag is shared state that delays feeding the inner pad until the first
 * data or the final step, so engineReset and each finished MAC can start a new message with the
 * same key. The pads stay all zero until engineInit runs.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

public final class HmacSHA1 extends
                MacSpi
                implements Cloneable {
    private MessageDigest digest;
    private byte innerPad[];
    private byte outerPad[];
    /**
     * True when innerPad must be fed before the next data. It is cleared once innerPad is fed and
     * set again by engineDoFinal and engineReset.
     */
    private boolean needsInnerPad = true;

    private static final int digestLength = 20;
    /**
     * Size in bytes of each pad and of the normalized key. Longer keys are hashed first and
     * shorter ones are zero-filled up to this size.
     */
    private static final int blockLength = 64;

    public HmacSHA1()
            throws NoSuchAlgorithmException {
        // The digest is found by the algorithm and provider names in strings. Either lookup
        // failure is rethrown unchecked, carrying only its message.
        try {
            digest = MessageDigest.getInstance(strings[0], strings[2]);
        }
        catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex.getMessage());
        }
        catch (NoSuchProviderException ex) {
            throw new RuntimeException(ex.getMessage());
        }
        // Allocated here but filled only by engineInit.
        innerPad = new byte[blockLength];
        outerPad = new byte[blockLength];
        // This check runs after the digest lookup, so a lookup failure is reported before a failed
        // check.
        if (!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(strings[1]);
        }
    }

    protected int engineGetMacLength() {

        // The MAC is one digest output, so its length is the digest length.
        return digest.getDigestLength();

    }

    protected void engineInit(Key key, AlgorithmParameterSpec params) throws
            InvalidKeyException,
            InvalidAlgorithmParameterException {

        // params is never read. Only a non-null SecretKey with a non-empty encoding is accepted.
        if (key == null ||
                !(key instanceof SecretKey)) {
            throw new InvalidKeyException(strings[4]);
        }

        byte keyValue[] = key.getEncoded();
        if ((keyValue == null) ||
                (keyValue.length == 0)) {
            throw new InvalidKeyException(strings[3]);
        }

        // a new key starts a new MAC
        engineReset();
        // The digest was just reset, and digest() resets it again, so hashing an overlong key
        // leaves no residue in the MAC pass. For example, a 100-byte key becomes a single digest
        // output.
        if (keyValue.length > blockLength) {
            keyValue = digest.digest(keyValue);
        }

        byte[] newKey = null;

        // A key of exactly 64 bytes is used in place. A shorter key is copied into a zeroed
        // 64-byte array, so a 20-byte key leaves bytes 20 to 63 zero.
        if (keyValue.length == blockLength) {
            newKey = keyValue;
        }
        else {
            newKey = new byte[blockLength];
            System.arraycopy(keyValue, 0, newKey, 0, keyValue.length);
            for (int i = keyValue.length; i < blockLength; i++) {
                newKey[i] = 0;
            }
        }

        // Each pad byte is the key byte XORed with a constant. Over a short key's zero tail,
        // innerPad therefore holds 0x36 and outerPad holds 0x5c.
        for (int i = 0; i < blockLength; i++) {
            innerPad[i] = (byte) (newKey[i] ^ (byte) 0x36);
            outerPad[i] = (byte) (newKey[i] ^ (byte) 0x5c);
        }
        // Key bytes are wiped once the pads exist. When newKey is the same array as keyValue, the
        // second wipe is skipped because that array is already cleared.
        for (int i = 0; i < keyValue.length; i++) {
            keyValue[i] = 0;
        }

        if (newKey != keyValue)
            for (int i = 0; i < newKey.length; i++) {
                newKey[i] = 0;
            }
        keyValue = null;
        newKey = null;

    }

    /**
     * Both update forms put innerPad ahead of the first message byte, so the digest accumulates
     * innerPad followed by the message.
     */
    protected void engineUpdate(byte input) {
        if (needsInnerPad) {
            digest.update(innerPad);
            needsInnerPad = false;
        }
        digest.update(input);
    }

    protected void engineUpdate(byte[] input, int offset, int len) {
        if (needsInnerPad) {
            digest.update(innerPad);
            needsInnerPad = false;
        }
        digest.update(input, offset, len);
    }

    /**
     * With no data yet, innerPad is fed here so an empty message still gets an inner hash;
     * otherwise the flag is rearmed for the next message. digest() returns the inner hash and
     * resets the digest, which then hashes outerPad followed by that inner hash.
     */
    protected byte[] engineDoFinal() {
        if (needsInnerPad == true) {
            digest.update(innerPad);
        }
        else {
            needsInnerPad = true;
        }
        byte[] dataHash = digest.digest();
        digest.update(outerPad);
        return digest.digest(dataHash);

    }

    /**
     * Drops any partial message but keeps the pads, so the same key serves again without
     * engineInit.
     */
    protected void engineReset() {
        digest.reset();
        needsInnerPad = true;
    }

    /**
     * The digest and pads are cloned so the copy and the original can go on with different
     * messages. The flag is copied so the copy keeps its place in the current message.
     */
    public Object clone() {
        HmacSHA1 result = null;
        try {
            result = (HmacSHA1) super.clone();
            result.digest = (MessageDigest)
                    digest.clone();
            result.innerPad = innerPad.clone();
            result.outerPad = outerPad.clone();
            result.needsInnerPad = needsInnerPad;
            return result;
        }
        catch (CloneNotSupportedException e) {

        }
        return result;
    }

    private static final String[] strings;

    static {
        // Decode the obfuscated strings
        String[] encoded = {"", "", "", "", ""};
        strings = new String[encoded.length];
        // Each string is built by XORing every character of its encoded form with a mask chosen by
        // position modulo 5, then interned.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 60;
                        break;
                    case 1:
                        mask = 30;
                        break;
                    case 2:
                        mask = 86;
                        break;
                    case 3:
                        mask = 111;
                        break;
                    default:
                        mask = 118;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            strings[index] = new String(chars).intern();
        }
    }
}

package com.ibm.crypto.provider;

import java.security.MessageDigest;

import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * The MD5 message digest of RFC 1321.
 */
public final class MD5 extends MessageDigest {

    /**
     * 16 bytes, which is 128 bits.
     */
    private static final int DIGEST_LENGTH = 16;

    /**
     * Holds the running state of one message; each MD5 object has its own engine.
     */
    private final MD5Digest digest = new MD5Digest();

    /** Creates an MD5 digest in its initial state. */
    public MD5() {
        super("MD5");
    }

    /** Returns 16, the digest length in bytes. */
    @Override
    protected int engineGetDigestLength() {
        return DIGEST_LENGTH;
    }

    /** Adds one byte to the message. */
    @Override
    protected void engineUpdate(byte input) {
        digest.update(input);
    }

    /** Adds len bytes of input, starting at offset, to the message. */
    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        digest.update(input, offset, len);
    }

    /** Finishes the message, returns its digest and resets the state. */
    @Override
    protected byte[] engineDigest() {
        byte[] out = new byte[DIGEST_LENGTH];
        // The engine also goes back to its initial state here, so the next message starts fresh.
        digest.doFinal(out, 0);
        return out;
    }

    /** Drops the message read so far. */
    @Override
    protected void engineReset() {
        digest.reset();
    }
}

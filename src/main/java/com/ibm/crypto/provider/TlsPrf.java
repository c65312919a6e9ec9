package com.ibm.crypto.provider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The pseudo-random functions of TLS: the MD5/SHA-1 PRF of TLS 1.0 and 1.1
 * (RFC 2246 section 5, RFC 4346 section 5) and the PRF of TLS 1.2 over a
 * given hash (RFC 5246 section 5), with HMAC (RFC 2104) computed here over
 * the digests. Also the labels and the SSL 3.0 salts that the key
 * generators feed in.
 */
final class TlsPrf {

    /** Label of the master secret derived from the premaster secret. */
    static final byte[] labelMasterSecret = ascii("master secret");

    /** Label of the key block expanded from the master secret. */
    static final byte[] labelKeyExpansion = ascii("key expansion");

    /** Label of the client's final export key (TLS 1.0). */
    static final byte[] labelClientWrite = ascii("client write key");

    /** Label of the server's final export key (TLS 1.0). */
    static final byte[] labelServerWrite = ascii("server write key");

    /** Label of the export IV block (TLS 1.0). */
    static final byte[] labelIvBlock = ascii("IV block");

    /**
     * The SSL 3.0 salts of the key block: "A", "BB", "CCC", ... up to 26
     * times "Z", one per 16 bytes of output.
     */
    static final byte[][] ssl3Prefixes = new byte[26][];

    /** The SSL 3.0 salts of the master secret: "A", "BB", "CCC". */
    static final byte[][] ssl3Labels = new byte[3][];

    static {
        // Salt i is i + 1 copies of the letter 'A' + i: i = 0 gives "A", i = 2 gives "CCC", and i
        // = 25 gives 26 times 'Z'.
        for (int i = 0; i < ssl3Prefixes.length; i++) {
            byte[] salt = new byte[i + 1];
            Arrays.fill(salt, (byte) ('A' + i));
            ssl3Prefixes[i] = salt;
        }
        for (int i = 0; i < ssl3Labels.length; i++) {
            // These are copies, so changing an entry of one table through its shared static array
            // leaves the other table as it is.
            ssl3Labels[i] = ssl3Prefixes[i].clone();
        }
    }

    /** The block length of MD5 and SHA-1 in bytes. */
    private static final int MD5_SHA1_BLOCK_SIZE = 64;

    private TlsPrf() {
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** Returns the two randoms one after the other. */
    static byte[] concatRandoms(byte[] first, byte[] second) {
        // The result keeps the argument order, so swapping first and second changes every output
        // derived from it.
        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    /**
     * The TLS 1.0/1.1 PRF with its own MD5 and SHA-1 digests.
     *
     * @param secret the secret, null for an empty one
     * @param label the label
     * @param seed the seed
     * @param outLength the number of bytes wanted
     * @return outLength bytes of output
     * @exception NoSuchAlgorithmException if MD5 or SHA-1 is not available
     */
    static byte[] prf(byte[] secret, byte[] label, byte[] seed, int outLength)
            throws NoSuchAlgorithmException {
        return prf(secret, label, seed, outLength,
                MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1"));
    }

    /**
     * The TLS 1.0/1.1 PRF: P_MD5 over the first half of the secret XOR
     * P_SHA-1 over the second half; for an odd length both halves share
     * the middle byte.
     *
     * @param secret the secret, null for an empty one
     * @param label the label
     * @param seed the seed
     * @param outLength the number of bytes wanted
     * @param md5 an MD5 digest; it is reset first
     * @param sha a SHA-1 digest; it is reset first
     * @return outLength bytes of output
     */
    static byte[] prf(byte[] secret, byte[] label, byte[] seed, int outLength,
            MessageDigest md5, MessageDigest sha) {
        if (secret == null) {
            secret = new byte[0];
        }
        // half is the secret length divided by two, rounded up. A 5-byte secret gives s1 = bytes 0
        // to 2 and s2 = bytes 2 to 4, sharing byte 2; an empty secret gives two empty halves.
        int half = (secret.length + 1) >> 1;
        byte[] s1 = new byte[half];
        byte[] s2 = new byte[half];
        System.arraycopy(secret, 0, s1, 0, half);
        System.arraycopy(secret, secret.length - half, s2, 0, half);

        // out starts as zeros and each pHash XORs its stream into it, so after both calls it holds
        // P_MD5 XOR P_SHA-1.
        byte[] out = new byte[outLength];
        pHash(md5, MD5_SHA1_BLOCK_SIZE, s1, label, seed, out);
        pHash(sha, MD5_SHA1_BLOCK_SIZE, s2, label, seed, out);
        return out;
    }

    /**
     * The TLS 1.2 PRF over the given hash; see
     * {@link #prfWithHash(byte[], byte[], byte[], int, String, int, int)}.
     */
    static byte[] prf(byte[] secret, byte[] label, byte[] seed, int outLength,
            String hashAlg, int hashLength, int blockSize)
            throws NoSuchAlgorithmException {
        return prfWithHash(secret, label, seed, outLength, hashAlg, hashLength, blockSize);
    }

    /**
     * The TLS 1.2 PRF: P_hash(secret, label + seed).
     *
     * @param secret the secret, null for an empty one
     * @param label the label
     * @param seed the seed
     * @param outLength the number of bytes wanted
     * @param hashAlg the name of the hash, e.g. "SHA-256"
     * @param hashLength the output length of the hash in bytes
     * @param blockSize the block length of the hash in bytes
     * @return outLength bytes of output
     * @exception NoSuchAlgorithmException if the hash is not available
     * @exception IllegalArgumentException if the lengths do not fit the hash
     */
    static byte[] prfWithHash(byte[] secret, byte[] label, byte[] seed,
            int outLength, String hashAlg, int hashLength, int blockSize)
            throws NoSuchAlgorithmException {
        if (hashAlg == null) {
            throw new NoSuchAlgorithmException("no PRF hash given");
        }
        MessageDigest md = MessageDigest.getInstance(hashAlg);
        int digestLength = md.getDigestLength();
        // A digest length of 0 means the provider does not report one; hashLength is then taken as
        // given.
        if (hashLength <= 0 || blockSize <= 0
                || (digestLength != 0 && digestLength != hashLength)) {
            throw new IllegalArgumentException("PRF hash lengths do not fit " + hashAlg);
        }
        if (secret == null) {
            secret = new byte[0];
        }
        // A negative outLength throws NegativeArraySizeException here; 0 gives an empty array.
        byte[] out = new byte[outLength];
        pHash(md, blockSize, secret, label, seed, out);
        return out;
    }

    /**
     * P_hash(secret, label + seed) of RFC 2246/5246, XORed into out:
     * A(0) = label + seed, A(i) = HMAC(secret, A(i-1)), and the output is
     * HMAC(secret, A(1) + label + seed) + HMAC(secret, A(2) + label + seed) + ...
     */
    private static void pHash(MessageDigest md, int blockSize, byte[] secret,
            byte[] label, byte[] seed, byte[] out) {
        // This drops anything a caller left in the digest, so the pads below are built from a
        // fresh state.
        md.reset();
        // As HMAC requires, a key longer than the block is replaced by its digest; a shorter key
        // is padded with zeros below.
        if (secret.length > blockSize) {
            secret = md.digest(secret);
        }
        byte[] ipad = new byte[blockSize];
        byte[] opad = new byte[blockSize];
        for (int i = 0; i < blockSize; i++) {
            byte k = i < secret.length ? secret[i] : 0;
            ipad[i] = (byte) (k ^ 0x36);
            opad[i] = (byte) (k ^ 0x5c);
        }

        // A(1) = HMAC(secret, label + seed).
        byte[] a = hmac(md, ipad, opad, label, seed, null);
        int pos = 0;
        while (pos < out.length) {
            byte[] block = hmac(md, ipad, opad, a, label, seed);
            // The last block is cut to what is still wanted: 48 bytes from SHA-1 take 20 + 20 + 8.
            int n = Math.min(block.length, out.length - pos);
            for (int i = 0; i < n; i++) {
                out[pos + i] ^= block[i];
            }
            pos += n;
            // The next A is computed only when more output is needed.
            if (pos < out.length) {
                a = hmac(md, ipad, opad, a, null, null);
            }
        }
    }

    /** HMAC over the concatenation of up to three parts (null parts skipped). */
    private static byte[] hmac(MessageDigest md, byte[] ipad, byte[] opad,
            byte[] part1, byte[] part2, byte[] part3) {
        md.update(ipad);
        if (part1 != null) {
            md.update(part1);
        }
        if (part2 != null) {
            md.update(part2);
        }
        if (part3 != null) {
            md.update(part3);
        }
        // digest() also resets md, so the outer pass and the next hmac call start from a clean
        // state.
        byte[] inner = md.digest();
        md.update(opad);
        md.update(inner);
        return md.digest();
    }
}

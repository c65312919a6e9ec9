package com.ibm.crypto.provider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

/**
 * The PKCS #12 key derivation (RFC 7292, appendix B.2), which turns a
 * password and a salt into key bytes, an IV or a MAC key.
 */
final class PBEKeyDerivation {

    /**
     * The +1 in I_j = I_j + B + 1.
     */
    private static final byte[] ONE = { 1 };

    private PBEKeyDerivation() {
    }

    /**
     * Derives length bytes from a password and a salt.
     *
     * @param id              the purpose: 1 key, 2 IV, 3 MAC key
     * @param digestAlgorithm the name of the hash function
     * @param password        the password; it is hashed as a big-endian
     *                        BMPString with a two-byte zero terminator
     * @param salt            the salt
     * @param iterationCount  how many times the hash is applied, at least 1
     * @param length          the number of bytes wanted
     * @return the derived bytes
     * @exception NoSuchAlgorithmException if the hash function is not available
     */
    static byte[] derive(byte id, String digestAlgorithm, char[] password,
                         byte[] salt, int iterationCount, int length)
        throws NoSuchAlgorithmException {
        if (iterationCount < 1) {
            throw new IllegalArgumentException("iteration count must be positive");
        }
        if (length < 0) {
            throw new IllegalArgumentException("negative length");
        }
        MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
        int u = md.getDigestLength();
        int v = blockLength(digestAlgorithm);

        byte[] d = new byte[v];
        // D is v copies of the purpose byte.
        Arrays.fill(d, id);

        byte[] pass = passwordBytes(password);
        // S and P are each extended to a multiple of v; with v 64, a 20-byte salt becomes 64
        // bytes, and an empty salt stays empty.
        byte[] s = repeat(salt == null ? new byte[0] : salt, v);
        byte[] p = repeat(pass, v);
        byte[] i = new byte[s.length + p.length];
        System.arraycopy(s, 0, i, 0, s.length);
        System.arraycopy(p, 0, i, s.length, p.length);
        Arrays.fill(pass, (byte) 0);
        Arrays.fill(p, (byte) 0);

        byte[] result = new byte[length];
        byte[] block = new byte[v];
        // Each round yields u bytes; 24 bytes with SHA-1 (u 20) take two rounds, the second giving
        // 4 bytes.
        for (int off = 0; off < length; off += u) {
            md.update(d);
            md.update(i);
            byte[] a = md.digest();
            for (int r = 1; r < iterationCount; r++) {
                a = md.digest(a);
            }
            System.arraycopy(a, 0, result, off, Math.min(u, length - off));
            if (off + u >= length) {
                break;
            }
            // I_j = (I_j + B + 1) mod 2^(8v), B being A repeated to v bytes
            byte[] b = repeat(a, v);
            for (int j = 0; j < i.length; j += v) {
                System.arraycopy(i, j, block, 0, v);
                byte[] sum = ByteAdder.add(v, block, b, ONE);
                System.arraycopy(sum, 0, i, j, v);
                Arrays.fill(sum, (byte) 0);
            }
        }
        Arrays.fill(i, (byte) 0);
        Arrays.fill(block, (byte) 0);
        return result;
    }

    /**
     * Derives length bytes from a password and a salt; the same as
     * {@link #derive(byte, String, char[], byte[], int, int)}.
     */
    static byte[] deriveKey(byte id, String digestAlgorithm, char[] password,
                            byte[] salt, int iterationCount, int length)
        throws NoSuchAlgorithmException {
        return derive(id, digestAlgorithm, password, salt, iterationCount, length);
    }

    /**
     * Returns v, the input block length of the hash in bytes, as RFC 7292
     * gives it: 128 for the SHA-384 and SHA-512 family, 64 for the others.
     */
    private static int blockLength(String digestAlgorithm) {
        // Dashes are dropped, so "SHA-512/256" becomes "SHA512/256" and gets 128.
        String name = digestAlgorithm.toUpperCase(Locale.ROOT).replace("-", "");
        if (name.startsWith("SHA384") || name.startsWith("SHA512")) {
            return 128;
        }
        return 64;
    }

    /** Encodes the password as a BMPString with a zero terminator. */
    private static byte[] passwordBytes(char[] password) {
        // A null password adds nothing, while an empty one still adds the two-byte zero
        // terminator.
        if (password == null) {
            return new byte[0];
        }
        // The last two bytes stay zero as the terminator: "ab" gives 00 61 00 62 00 00.
        byte[] out = new byte[(password.length + 1) * 2];
        for (int k = 0; k < password.length; k++) {
            out[2 * k] = (byte) (password[k] >>> 8);
            out[2 * k + 1] = (byte) password[k];
        }
        return out;
    }

    /**
     * Repeats data to the next multiple of v bytes; empty data stays empty.
     */
    private static byte[] repeat(byte[] data, int v) {
        // Empty data gives a length of 0, so the loop never computes k % 0.
        int len = ((data.length + v - 1) / v) * v;
        byte[] out = new byte[len];
        for (int k = 0; k < len; k++) {
            out[k] = data[k % data.length];
        }
        return out;
    }
}

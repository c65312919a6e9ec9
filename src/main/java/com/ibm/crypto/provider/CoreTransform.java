/*
 * Implements the MARS core that the modes drive through BlockEngine: init checks a raw key and
 * expands it into the 40 words of k, which encrypt and decrypt then use on whole 16-byte blocks.
 * Both directions share the S table, built once at class load from SHA-1 digests. Each block is
 * whitened with k[0..3], passed through eight unkeyed forward mixing rounds, sixteen keyed core
 * rounds using k[4..35] and eight backward mixing rounds, then whitened with k[36..39]; decrypt
 * inverts these steps in reverse order.
 */
package com.ibm.crypto.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.IllegalBlockSizeException;

/**
 * The MARS block cipher: 16-byte blocks, keys of 16 to 56 bytes in steps
 * of 4. Words are read and written little-endian, as the MARS
 * specification says.
 */
final class CoreTransform extends BlockEngine {

    /** The 512-word S-box; S0 is its first half and S1 its second. */
    private static final int[] S = makeSbox();

    /** The 40 expanded key words. */
    private final int[] k = new int[40];

    /**
     * Set only after a key passes the length check and is expanded; a refused key throws before k
     * is touched, so any earlier key stays in use.
     */
    private boolean keyed = false;

    /**
     * Builds the S-box: S[5i+j] is the j-th word of SHA-1(5i | c1 | c2 | c3),
     * all words little-endian; then, for each pair of entries of
     * S0, or of S1, that differ in fewer than three of their four bytes,
     * the first entry of the pair is multiplied by 3.
     */
    private static int[] makeSbox() {
        MessageDigest sha;
        try {
            // Without SHA-1 from the SUN provider the class fails to initialize and cannot be used
            // at all.
            sha = MessageDigest.getInstance("SHA-1", "SUN");
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
        int[] s = new int[512];
        // Word 0 of the digest input is the running index i; words 1 to 3 hold the three fixed
        // values written below.
        byte[] in = new byte[16];
        putWord(0xb7e15162, in, 4);
        putWord(0x243f6a88, in, 8);
        putWord(0x02917d59, in, 12);
        // Each 20-byte digest gives five words, so i steps by 5; as 512 is not a multiple of 5,
        // the last digest, at i = 510, fills only s[510] and s[511].
        for (int i = 0; i < 512; i += 5) {
            putWord(i, in, 0);
            byte[] h = sha.digest(in);
            for (int j = 0; j < 5 && i + j < 512; j++) {
                s[i + j] = getWord(h, 4 * j);
            }
        }
        // Pairs are compared only within one 256-word half. A zero byte of s[i] ^ s[j] is a byte
        // the words share, so same > 1 means two or more shared bytes; s[i] is tripled once per
        // such later partner, and later comparisons see the changed value.
        for (int half = 0; half < 512; half += 256) {
            for (int i = half; i < half + 256; i++) {
                for (int j = i + 1; j < half + 256; j++) {
                    int x = s[i] ^ s[j];
                    int same = 0;
                    for (int b = 0; b < 32; b += 8) {
                        if (((x >>> b) & 0xff) == 0) {
                            same++;
                        }
                    }
                    if (same > 1) {
                        s[i] *= 3;
                    }
                }
            }
        }
        return s;
    }

    int getBlockSize() {
        return 16;
    }

    /** Checks the key and runs the MARS key expansion. */
    void init(Key key) throws InvalidKeyException {
        byte[] raw = rawKey(key);
        if (raw.length < 16 || raw.length > 56 || raw.length % 4 != 0) {
            throw new InvalidKeyException("invalid MARS key length: " + raw.length + " bytes");
        }
        // For a 16-byte key, n = 4: t[0..3] come from the key, t[4] = 4 and t[5..14] stay zero.
        int n = raw.length / 4;
        int[] t = new int[15];
        for (int i = 0; i < n; i++) {
            t[i] = getWord(raw, 4 * i);
        }
        t[n] = n;
        for (int j = 0; j < 4; j++) {
            // linear transformation
            for (int i = 0; i < 15; i++) {
                // (i + 8) % 15 and (i + 13) % 15 are i - 7 and i - 2 taken cyclically over the 15
                // words; j feeds in the pass number.
                t[i] ^= Integer.rotateLeft(t[(i + 8) % 15] ^ t[(i + 13) % 15], 3) ^ (4 * i + j);
            }
            // four stirring rounds
            for (int r = 0; r < 4; r++) {
                for (int i = 0; i < 15; i++) {
                    // (i + 14) % 15 is the previous word cyclically; its low nine bits index the
                    // whole 512-word table.
                    t[i] = Integer.rotateLeft(t[i] + S[t[(i + 14) % 15] & 0x1ff], 9);
                }
            }
            for (int i = 0; i < 10; i++) {
                // 4i mod 15 takes t at 0, 4, 8, 12, 1, 5, 9, 13, 2, 6, so pass j fills k[10j] to
                // k[10j + 9].
                k[10 * j + i] = t[(4 * i) % 15];
            }
        }
        // fix up the keys used for multiplication
        for (int i = 5; i < 37; i += 2) {
            // Covers k[5], k[7] up to k[35], the sixteen multipliers of the core rounds. w forces
            // the two low bits on, and runMask never keeps bits 0 or 1, so each multiplier stays
            // odd. p is one of S[265..268], chosen by the original low bits of k[i] and rotated by
            // the low five bits of k[i - 1].
            int w = k[i] | 3;
            int p = Integer.rotateLeft(S[265 + (k[i] & 3)], k[i - 1]);
            k[i] = w ^ (p & runMask(w));
        }
        keyed = true;
    }

    /**
     * Returns the bits l of w, 2 <= l <= 30, that lie inside a run of ten or
     * more equal bits with both neighbours equal to them.
     */
    private static int runMask(int w) {
        int mask = 0;
        int start = 0;
        // A run ends where bit l differs from bit start, or at l = 32. For w with bits 0 to 11 set
        // and bit 12 clear, the run marks bits 1 to 10 and the final mask, which drops bits 0, 1
        // and 31, leaves bits 2 to 10.
        for (int l = 1; l <= 32; l++) {
            if (l == 32 || ((w >>> l) & 1) != ((w >>> start) & 1)) {
                if (l - start >= 10) {
                    for (int b = start + 1; b < l - 1; b++) {
                        mask |= 1 << b;
                    }
                }
                start = l;
            }
        }
        return mask & 0x7ffffffc;
    }

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        checkBlocks(len);
        checkKey();
        // With one array at different offsets, writing a block could overwrite input not yet read,
        // so the input is copied; at equal offsets each block is read whole into a to d before
        // being written.
        if (in == out && inOff != outOff) {
            in = Arrays.copyOfRange(in, inOff, inOff + len);
            inOff = 0;
        }
        for (int n = 0; n < len; n += 16) {
            int a = getWord(in, inOff + n) + k[0];
            int b = getWord(in, inOff + n + 4) + k[1];
            int c = getWord(in, inOff + n + 8) + k[2];
            int d = getWord(in, inOff + n + 12) + k[3];
            // forward mixing
            for (int i = 0; i < 8; i++) {
                // Forward mixing feeds the bytes of a into b, c and d through S0 and S1; a >>> 24
                // needs no mask as the unsigned shift leaves eight bits.
                b ^= S[a & 0xff];
                b += S[256 + ((a >>> 8) & 0xff)];
                c += S[(a >>> 16) & 0xff];
                d ^= S[256 + (a >>> 24)];
                a = Integer.rotateRight(a, 24);
                if (i == 0 || i == 4) {
                    a += d;
                } else if (i == 1 || i == 5) {
                    a += b;
                }
                // The swap shifts the words so that the next round works on the next one as a.
                int t = a; a = b; b = c; c = d; d = t;
            }
            // keyed core rounds
            for (int i = 0; i < 16; i++) {
                // Rotation distances use only the low five bits of r, as Integer.rotateLeft does;
                // m's low nine bits pick l from all 512 words.
                int m = a + k[2 * i + 4];
                int r = Integer.rotateLeft(Integer.rotateLeft(a, 13) * k[2 * i + 5], 5);
                int l = S[m & 0x1ff] ^ r;
                m = Integer.rotateLeft(m, r);
                r = Integer.rotateLeft(r, 5);
                l = Integer.rotateLeft(l ^ r, r);
                a = Integer.rotateLeft(a, 13);
                c += m;
                // The first eight rounds add l to b and xor r into d; the last eight swap these
                // roles, and decrypt mirrors them.
                if (i < 8) {
                    b += l;
                    d ^= r;
                } else {
                    d += l;
                    b ^= r;
                }
                int t = a; a = b; b = c; c = d; d = t;
            }
            // backward mixing
            for (int i = 0; i < 8; i++) {
                // Rounds 2 and 6 subtract d, and rounds 3 and 7 subtract b, from a before its
                // bytes are used.
                if (i == 2 || i == 6) {
                    a -= d;
                } else if (i == 3 || i == 7) {
                    a -= b;
                }
                b ^= S[256 + (a & 0xff)];
                c -= S[a >>> 24];
                d -= S[256 + ((a >>> 16) & 0xff)];
                d ^= S[(a >>> 8) & 0xff];
                a = Integer.rotateLeft(a, 24);
                int t = a; a = b; b = c; c = d; d = t;
            }
            putWord(a - k[36], out, outOff + n);
            putWord(b - k[37], out, outOff + n + 4);
            putWord(c - k[38], out, outOff + n + 8);
            putWord(d - k[39], out, outOff + n + 12);
        }
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        checkBlocks(len);
        checkKey();
        if (in == out && inOff != outOff) {
            in = Arrays.copyOfRange(in, inOff, inOff + len);
            inOff = 0;
        }
        for (int n = 0; n < len; n += 16) {
            int a = getWord(in, inOff + n) + k[36];
            int b = getWord(in, inOff + n + 4) + k[37];
            int c = getWord(in, inOff + n + 8) + k[38];
            int d = getWord(in, inOff + n + 12) + k[39];
            // undo the backward mixing
            for (int i = 7; i >= 0; i--) {
                // Each inverted round first undoes the word shift, so a again holds the word the
                // encryption round worked on.
                int t = d; d = c; c = b; b = a; a = t;
                a = Integer.rotateRight(a, 24);
                d ^= S[(a >>> 8) & 0xff];
                d += S[256 + ((a >>> 16) & 0xff)];
                c += S[a >>> 24];
                b ^= S[256 + (a & 0xff)];
                if (i == 2 || i == 6) {
                    a += d;
                } else if (i == 3 || i == 7) {
                    a += b;
                }
            }
            // undo the keyed core rounds
            for (int i = 15; i >= 0; i--) {
                int t = d; d = c; c = b; b = a; a = t;
                // Rotating right by 13 restores a's value at the start of the encryption round, so
                // m, r and l are recomputed exactly and then subtracted or xored away.
                a = Integer.rotateRight(a, 13);
                int m = a + k[2 * i + 4];
                int r = Integer.rotateLeft(Integer.rotateLeft(a, 13) * k[2 * i + 5], 5);
                int l = S[m & 0x1ff] ^ r;
                m = Integer.rotateLeft(m, r);
                r = Integer.rotateLeft(r, 5);
                l = Integer.rotateLeft(l ^ r, r);
                c -= m;
                if (i < 8) {
                    b -= l;
                    d ^= r;
                } else {
                    d -= l;
                    b ^= r;
                }
            }
            // undo the forward mixing
            for (int i = 7; i >= 0; i--) {
                int t = d; d = c; c = b; b = a; a = t;
                if (i == 0 || i == 4) {
                    a -= d;
                } else if (i == 1 || i == 5) {
                    a -= b;
                }
                // Undoes the final right rotation by 24, restoring the a whose bytes chose the S
                // entries removed below.
                a = Integer.rotateLeft(a, 24);
                d ^= S[256 + (a >>> 24)];
                c -= S[(a >>> 16) & 0xff];
                b -= S[256 + ((a >>> 8) & 0xff)];
                b ^= S[a & 0xff];
            }
            putWord(a - k[0], out, outOff + n);
            putWord(b - k[1], out, outOff + n + 4);
            putWord(c - k[2], out, outOff + n + 8);
            putWord(d - k[3], out, outOff + n + 12);
        }
    }

    private void checkKey() {
        if (!keyed) {
            throw new IllegalStateException("MARS key not set");
        }
    }

    private static int getWord(byte[] b, int off) {
        // Little-endian: bytes 01 02 03 04 read as 0x04030201, and putWord writes that order back.
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8
            | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    private static void putWord(int w, byte[] b, int off) {
        b[off] = (byte) w;
        b[off + 1] = (byte) (w >>> 8);
        b[off + 2] = (byte) (w >>> 16);
        b[off + 3] = (byte) (w >>> 24);
    }
}

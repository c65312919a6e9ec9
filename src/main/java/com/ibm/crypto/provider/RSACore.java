package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.SignatureException;

/**
 * RSA signatures with PKCS #1 v1.5 block type 1 padding (RFC 8017, 8.2 and
 * 9.2). The padded value is 00 01 FF..FF 00 T, where T is either the message
 * bytes themselves or, when the encoded AlgorithmIdentifier of a digest is
 * given, the DER DigestInfo { algorithm, OCTET STRING message }.
 * <p>
 * Keys given as {@code byte[][]} hold the big-endian modulus in element 0
 * and the exponent in element 1, as {@link BigInteger#toByteArray()} gives
 * them.
 */
final class RSACore {

    /** Smallest number of FF bytes in the padding string. */
    private static final int MIN_PADDING = 8;

    private static final SecureRandom RANDOM = new SecureRandom();

    private RSACore() {
    }

    /**
     * Signs with the modulus and private exponent in {@code key}.
     *
     * @param key the modulus and the private exponent
     * @param msg the data to sign: the message itself, or a digest value when
     *            {@code digestAlgorithmId} is not null
     * @param off where the data starts in {@code msg}
     * @param len the length of the data
     * @param digestAlgorithmId DER AlgorithmIdentifier of the digest to wrap
     *            the data in a DigestInfo, or null to pad the data as it is
     * @return the signature, as long as the modulus
     * @throws SignatureException if the data is too long for the modulus
     */
    static byte[] sign(byte[][] key, byte[] msg, int off, int len,
                       byte[] digestAlgorithmId) throws SignatureException {
        // Signum 1 reads the bytes as unsigned, so a leading 00 added by toByteArray changes
        // nothing.
        BigInteger n = new BigInteger(1, key[0]);
        BigInteger d = new BigInteger(1, key[1]);
        int k = byteLength(n);
        // The leading 00 01 keeps m below n: m has at most 8k - 15 bits, n more than 8(k - 1). pad
        // throws when fewer than 8 FF bytes would fit.
        BigInteger m = new BigInteger(1, pad(encode(msg, off, len, digestAlgorithmId), k));
        return toFixedLength(m.modPow(d, n), k);
    }

    /**
     * Signs with a private key in Chinese Remainder Theorem form. The value
     * is blinded with the public exponent before exponentiation. When any
     * CRT component is missing, the private exponent is used instead.
     *
     * @param n the modulus
     * @param e the public exponent, or null when it is not known (no
     *          blinding and no check are then possible)
     * @param d the private exponent
     * @param p the first prime factor
     * @param q the second prime factor
     * @param dP d mod (p - 1)
     * @param dQ d mod (q - 1)
     * @param qInv q^-1 mod p
     * @param msg the data to sign
     * @param off where the data starts in {@code msg}
     * @param len the length of the data
     * @param digestAlgorithmId DER AlgorithmIdentifier of the digest to wrap
     *            the data in a DigestInfo, or null to pad the data as it is
     * @param checkResult whether to verify the signature with the public
     *            exponent before returning it, so that a faulty computation
     *            never leaks a factor of the modulus
     * @return the signature, as long as the modulus
     * @throws SignatureException if the data is too long for the modulus or
     *             the check of the result fails
     */
    static byte[] signCrt(BigInteger n, BigInteger e, BigInteger d,
                          BigInteger p, BigInteger q, BigInteger dP,
                          BigInteger dQ, BigInteger qInv, byte[] msg, int off,
                          int len, byte[] digestAlgorithmId, boolean checkResult)
            throws SignatureException {
        int k = byteLength(n);
        BigInteger m = new BigInteger(1, pad(encode(msg, off, len, digestAlgorithmId), k));

        BigInteger blind = null;
        BigInteger unblind = null;
        if (e != null) {
            BigInteger r;
            do {
                // Drawn from 0 to 2^bitLength - 1 and redrawn until 1 <= r < n and r is coprime to
                // n, so r has an inverse mod n.
                r = new BigInteger(n.bitLength(), RANDOM);
            } while (r.signum() == 0 || r.compareTo(n) >= 0
                     || !r.gcd(n).equals(BigInteger.ONE));
            // (m * r^e)^d = m^d * r mod n, so multiplying the result by r^-1 leaves the plain
            // signature.
            blind = r.modPow(e, n);
            unblind = r.modInverse(n);
        }

        BigInteger c = (blind == null) ? m : m.multiply(blind).mod(n);
        BigInteger s;
        // Garner's form needs all five CRT values; if any is null, the private exponent is applied
        // to the blinded value.
        if (p != null && q != null && dP != null && dQ != null && qInv != null) {
            // Garner's recombination: s = s2 + q * (qInv * (s1 - s2) mod p)
            BigInteger s1 = c.mod(p).modPow(dP, p);
            BigInteger s2 = c.mod(q).modPow(dQ, q);
            // mod, unlike remainder, gives 0 to p - 1 even when s1 - s2 is negative, so s stays
            // within 0 to p*q - 1.
            BigInteger h = s1.subtract(s2).multiply(qInv).mod(p);
            s = s2.add(q.multiply(h));
        } else {
            s = c.modPow(d, n);
        }
        if (unblind != null) {
            s = s.multiply(unblind).mod(n);
        }

        // Compares with m, the unblinded padded value, so a fault in either CRT half or in
        // unblinding fails here. Skipped without e.
        if (checkResult && e != null && !s.modPow(e, n).equals(m)) {
            throw new SignatureException("RSA signature computation failed its check");
        }
        return toFixedLength(s, k);
    }

    /**
     * Verifies a signature with the modulus and public exponent in
     * {@code key}: recovers the padded value and compares it with the one
     * built from the data.
     *
     * @param key the modulus and the public exponent
     * @param msg the signed data
     * @param off where the data starts in {@code msg}
     * @param len the length of the data
     * @param sig the signature
     * @param sigOff where the signature starts in {@code sig}
     * @param sigLen the length of the signature
     * @param strictLength whether the signature must be exactly as long as
     *            the modulus; when false, a signature whose leading zero
     *            bytes were dropped is accepted as well
     * @param digestAlgorithmId DER AlgorithmIdentifier of the digest the data
     *            was wrapped with, or null for data padded as it is
     * @return whether the signature is valid for the data
     */
    static boolean verify(byte[][] key, byte[] msg, int off, int len,
                          byte[] sig, int sigOff, int sigLen,
                          boolean strictLength, byte[] digestAlgorithmId) {
        BigInteger n = new BigInteger(1, key[0]);
        BigInteger e = new BigInteger(1, key[1]);
        int k = byteLength(n);
        // An empty signature or one longer than the modulus is refused; with strictLength false, a
        // shorter one is taken as missing leading zero bytes.
        if (sigLen > k || sigLen <= 0 || (strictLength && sigLen != k)) {
            return false;
        }
        BigInteger s = new BigInteger(1, sig, sigOff, sigLen);
        // Values of n or above are refused, so s and s + n cannot both pass as the same signature.
        if (s.compareTo(n) >= 0) {
            return false;
        }
        byte[] expected;
        try {
            // The whole expected block is built and compared, so any difference in padding,
            // DigestInfo or digest fails without parsing the recovered value.
            expected = pad(encode(msg, off, len, digestAlgorithmId), k);
        } catch (SignatureException ex) {
            // no signature with this modulus can cover data that long
            return false;
        }
        byte[] recovered = toFixedLength(s.modPow(e, n), k);
        // isEqual does not stop at the first differing byte.
        return MessageDigest.isEqual(recovered, expected);
    }

    /** The length of the modulus in bytes. */
    private static int byteLength(BigInteger n) {
        // Example: 2048 bits gives (2048 + 7) >>> 3 = 256 bytes; 2049 bits gives 257.
        return (n.bitLength() + 7) >>> 3;
    }

    /**
     * The bytes under the padding: the data, or its DigestInfo when a
     * digest AlgorithmIdentifier is given.
     */
    private static byte[] encode(byte[] msg, int off, int len, byte[] digestAlgorithmId) {
        if (digestAlgorithmId == null) {
            byte[] t = new byte[len];
            System.arraycopy(msg, off, t, 0, len);
            return t;
        }
        // 0x04 is OCTET STRING; 0x30 below is SEQUENCE, giving DigestInfo { algorithm, digest }.
        byte[] octets = derEncode(0x04, msg, off, len);
        byte[] content = new byte[digestAlgorithmId.length + octets.length];
        System.arraycopy(digestAlgorithmId, 0, content, 0, digestAlgorithmId.length);
        System.arraycopy(octets, 0, content, digestAlgorithmId.length, octets.length);
        return derEncode(0x30, content, 0, content.length);
    }

    /** Block type 1 padding of {@code t} to {@code k} bytes. */
    private static byte[] pad(byte[] t, int k) throws SignatureException {
        // The data may be at most k - 11 bytes. Example: k = 256 with a 51-byte SHA-256 DigestInfo
        // gives psLen = 202.
        int psLen = k - t.length - 3;
        if (psLen < MIN_PADDING) {
            throw new SignatureException("data too long for an RSA key of "
                                         + k + " bytes: " + t.length + " bytes");
        }
        byte[] em = new byte[k];
        em[1] = 0x01;
        for (int i = 2; i < 2 + psLen; i++) {
            em[i] = (byte) 0xff;
        }
        // em[2 + psLen] stays 0
        System.arraycopy(t, 0, em, 3 + psLen, t.length);
        return em;
    }

    /** A DER value: tag, definite length and content. */
    static byte[] derEncode(int tag, byte[] content, int off, int len) {
        int lenBytes = 0;
        // Short form below 128; otherwise 0x80 | count, then the length big-endian. Example: 300 =
        // 0x012C gives 82 01 2C.
        if (len >= 0x80) {
            for (int v = len; v != 0; v >>>= 8) {
                lenBytes++;
            }
        }
        byte[] out = new byte[2 + lenBytes + len];
        out[0] = (byte) tag;
        if (lenBytes == 0) {
            out[1] = (byte) len;
        } else {
            out[1] = (byte) (0x80 | lenBytes);
            for (int i = 0; i < lenBytes; i++) {
                out[1 + lenBytes - i] = (byte) (len >>> (8 * i));
            }
        }
        System.arraycopy(content, off, out, 2 + lenBytes, len);
        return out;
    }

    /** The unsigned big-endian value of {@code v}, left-padded to {@code k} bytes. */
    private static byte[] toFixedLength(BigInteger v, int k) {
        // toByteArray gives minimal two's complement: one extra sign byte when the top bit is set,
        // fewer than k bytes when the value has leading zeros.
        byte[] b = v.toByteArray();
        if (b.length == k) {
            return b;
        }
        byte[] out = new byte[k];
        if (b.length > k) {
            // only a sign byte can be in excess
            System.arraycopy(b, b.length - k, out, 0, k);
        } else {
            System.arraycopy(b, 0, out, k - b.length, b.length);
        }
        return out;
    }
}

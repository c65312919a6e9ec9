/*
 * Implements raw ECDSA as a signature engine: update calls collect the caller's bytes, which are
 * used directly as the value to sign, with no hashing applied here, and sign or verify consumes
 * them. engineInitSign or engineInitVerify must run first, because each copies the key's curve,
 * generator, order, cofactor and field size into fields that the later steps share, and clears the
 * buffer. Signing draws a random nonce, computes r and s with ECUtils point arithmetic and the
 * local modular inverse, and DER-encodes them as a SEQUENCE of two INTEGERs. Verification decodes
 * that SEQUENCE and recomputes r from the public point.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class DatawithECDSA extends SignatureSpi {
    private static final int MODE_NONE = 0;
    private static final int MODE_SIGN = 1;
    private static final int MODE_VERIFY = 2;
    /**
     * Set to MODE_SIGN or MODE_VERIFY by whichever init method ran last.
     */
    private int mode = 0;

    private static final int BUFFER_SIZE = 256;
    private int bufferLength = 0;
    /**
     * Holds every byte passed to update since the last init, sign or verify; only the first
     * bufferLength entries are valid.
     */
    private byte[] buffer = new byte[BUFFER_SIZE];

    private ECParameterSpec params;
    private EllipticCurve curve;
    private ECPoint generator;
    private BigInteger order;
    private int cofactor;
    /**
     * Bit length of the curve's field, used as the bit length of each random nonce candidate.
     */
    private int fieldSize;
    private BigInteger privateS;
    private ECPoint publicPoint;

    public DatawithECDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
    }

    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (!(privateKey instanceof ECPrivateKey)) {
            // A key of any other type is rejected, with its text appended to the message prefix in
            // strings[4].
            throw new InvalidKeyException(strings[4] + privateKey);
        }
        mode = MODE_SIGN;

        ECPrivateKey ecKey = (ECPrivateKey) privateKey;
        privateS = ecKey.getS();
        params = ecKey.getParams();
        // Without curve parameters none of the fields below can be filled, so the key is refused.
        if (params == null)
            throw new InvalidKeyException(strings[2]);

        curve = params.getCurve();
        generator = params.getGenerator();
        order = params.getOrder();
        cofactor = params.getCofactor();
        fieldSize = curve.getField().getFieldSize();

        // Clearing the buffer keeps bytes from an earlier use out of the next message.
        bufferLength = 0;
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (!(publicKey instanceof ECPublicKey)) {
            throw new InvalidKeyException(strings[1] + publicKey);
        }
        mode = MODE_VERIFY;

        ECPublicKey ecKey = (ECPublicKey) publicKey;
        publicPoint = ecKey.getW();
        params = ecKey.getParams();
        if (params == null)
            throw new InvalidKeyException(strings[2]);

        curve = params.getCurve();
        generator = params.getGenerator();
        order = params.getOrder();
        cofactor = params.getCofactor();
        fieldSize = curve.getField().getFieldSize();

        bufferLength = 0;
    }

    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        return sign(new SecureRandom());
    }

    protected byte[] sign(SecureRandom random) throws SignatureException {
        byte[] msg = new byte[bufferLength];
        System.arraycopy(buffer, 0, msg, 0, bufferLength);
        // The buffer is copied and then cleared before any curve math, so a failure later in
        // signing still leaves the object ready for new data.
        bufferLength = 0;

        BigInteger k;
        // Candidates of fieldSize random bits are retried until 1 < k < order; with an order of
        // 11, only k from 2 to 10 is kept.
        do {
            k = new BigInteger(fieldSize, random);
        } while (!((k.compareTo(order) < 0 && k.compareTo(BigInteger.ONE) > 0)));

        // r = (k * G).x mod n, s = k^-1 * (m + r * d) mod n
        ECPoint p = ECUtils.multiply(k, generator, curve);
        BigInteger r = p.getAffineX().mod(order);
        BigInteger m = new BigInteger(1, msg);
        // Keeps the leftmost order.bitLength() bits: a 32-byte message with a 160-bit order is
        // shifted right by 256 - 160 = 96 bits.
        if (msg.length * 8 > order.bitLength())
            m = m.shiftRight(msg.length * 8 - order.bitLength());
        BigInteger s = modInverse(k, order).multiply((m.add(r.multiply(privateS)))).mod(order);

        BigInteger[] result = new BigInteger[2];
        result[0] = r;
        result[1] = s;

        try {
            // Each putInteger writes a DER INTEGER, and the pair is then wrapped under tag 0x30,
            // the DER SEQUENCE tag.
            DerOutputStream out = new DerOutputStream(100);
            out.putInteger(result[0]);
            out.putInteger(result[1]);
            DerValue out_seq = new DerValue((byte) 0x30, out.toByteArray());
            return out_seq.toByteArray();
        } catch (IOException e) {
            throw new SignatureException(strings[0]);
        }
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        // Grows by BUFFER_SIZE whenever the array would become full: with 255 bytes held in a
        // 256-byte array, 256 <= 256 triggers a new array of 511.
        if (buffer.length <= bufferLength + 1) {
            byte[] buffer2 = new byte[bufferLength + BUFFER_SIZE];
            System.arraycopy(buffer, 0, buffer2, 0, bufferLength);
            buffer = buffer2;
        }
        buffer[bufferLength] = b;
        bufferLength++;
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        // The new array has room for all len incoming bytes plus BUFFER_SIZE spare bytes.
        if (buffer.length <= bufferLength + len) {
            byte[] buffer2 = new byte[bufferLength + len + BUFFER_SIZE];
            System.arraycopy(buffer, 0, buffer2, 0, bufferLength);
            buffer = buffer2;
        }
        System.arraycopy(b, off, buffer, bufferLength, len);
        bufferLength += len;
    }

    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {
        // the message is taken, so the object is ready again whatever the outcome
        int messageLength = bufferLength;
        bufferLength = 0;
        DerValue[] seq;
        BigInteger r, s;
        try {
            // Input that is not a DER SEQUENCE of two INTEGERs ends in a SignatureException built
            // from strings[3] and the decoding error.
            seq = new DerInputStream(signature).getSequence(2);
            r = seq[0].getInteger();
            s = seq[1].getInteger();
        } catch (IOException e) {
            throw new SignatureException(strings[3] + e);
        }

        // Each of r and s must lie in 1 to order - 1; a value out of range gives false instead of
        // an exception.
        if (r.compareTo(BigInteger.ZERO) <= 0)
            return false;
        if (s.compareTo(BigInteger.ZERO) <= 0)
            return false;
        if (r.compareTo(order) >= 0)
            return false;
        if (s.compareTo(order) >= 0)
            return false;

        BigInteger m;
        byte[] msg2 = null;
        // An empty message returns false before any curve arithmetic.
        if (messageLength != 0) {
            msg2 = new byte[messageLength];
            System.arraycopy(buffer, 0, msg2, 0, messageLength);
        } else {
            return false;
        }

        m = new BigInteger(1, msg2);
        if (msg2.length * 8 > order.bitLength())
            m = m.shiftRight(msg2.length * 8 - order.bitLength());
        // u1 = m / s and u2 = r / s mod order; the point u1*G + u2*Q is formed below, and its x
        // coordinate mod order must equal r.
        BigInteger u1 = m.multiply(modInverse(s, order)).mod(order);
        BigInteger u2 = r.multiply(modInverse(s, order)).mod(order);
        ECPoint p1 = ECUtils.multiply(u1, generator, curve);
        ECPoint q = publicPoint;
        ECPoint p2 = ECUtils.multiply(u2, q, curve);
        ECPoint p3 = ECUtils.add(p1, p2, curve);
        BigInteger v = p3.getAffineX().mod(order);

        if (v.compareTo(r) == 0)
            return true;
        return false;
    }

    // Extended Euclidean algorithm: inverse of x modulo modulus
    private BigInteger modInverse(BigInteger x, BigInteger modulus) {
        // Tracing x = 3 and modulus 7: the first pass gives q = 2, newR = 1, newT = -2; the second
        // gives q = 3, newR = 0, and t = -2, which the final mod turns into 5, and 3 * 5 = 15 is 1
        // mod 7. x must be nonzero, or the first divide throws ArithmeticException.
        BigInteger t = BigInteger.ZERO;
        BigInteger newT = BigInteger.ONE;
        BigInteger r = modulus;
        BigInteger newR = x;

        do {
            BigInteger q = r.divide(newR);
            BigInteger tmp;

            tmp = newR;
            newR = r.subtract(q.multiply(newR));
            r = tmp;
            tmp = newT;
            newT = t.subtract(q.multiply(newT));
            t = tmp;
        } while (newR.compareTo(BigInteger.ZERO) > 0);

        // t can be negative after the loop, and mod brings it into 0 to modulus - 1.
        t = t.mod(modulus);
        return t;
    }

    /**
     * Filled once by the static block below; each index is a message prefix for the exceptions
     * thrown above.
     */
    private static final String[] strings;

    // Decodes the XOR-masked message strings
    static {
        String[] encoded = {"", "", "", "", ""};
        // The key is used cyclically, so position pos is combined with key[pos % 5].
        char[] key = {46, 99, 76, 69, 35};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] ^= key[pos % key.length];
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

}

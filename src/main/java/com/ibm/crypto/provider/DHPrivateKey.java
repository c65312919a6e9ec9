package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHParameterSpec;

/**
 * A Diffie-Hellman private key in PKCS #8 form, with the PKCS #3
 * algorithm identifier dhKeyAgreement:
 * <pre>
 * DHParameter ::= SEQUENCE {
 *     prime               INTEGER,  -- p
 *     base                INTEGER,  -- g
 *     privateValueLength  INTEGER OPTIONAL }
 * </pre>
 * The private key bits are the private value x as an INTEGER.
 */
final class DHPrivateKey extends PrivateKeyInfo
    implements javax.crypto.interfaces.DHPrivateKey, Serializable
{
    static final long serialVersionUID = 7565477590005668886L;

    private BigInteger x;

    private BigInteger p;

    private BigInteger g;

    /** The size of the private value in bits, or 0 if not given. */
    private int l;

    /**
     * Creates a key from the private value <code>x</code>, the prime
     * <code>p</code> and the base <code>g</code>.
     *
     * @exception InvalidKeyException if the key cannot be encoded
     */
    DHPrivateKey(BigInteger x, BigInteger p, BigInteger g) throws InvalidKeyException {
        // A length of 0 means none is given, so it is left out of the encoding.
        this(x, p, g, 0);
    }

    /**
     * Creates a key from the private value <code>x</code>, the prime
     * <code>p</code>, the base <code>g</code> and the size in bits of the
     * private value <code>l</code> (0 if not given).
     *
     * @exception InvalidKeyException if a value is missing or out of range,
     *            or the key cannot be encoded
     */
    DHPrivateKey(BigInteger x, BigInteger p, BigInteger g, int l) throws InvalidKeyException {
        if (x == null || p == null || g == null) {
            throw new InvalidKeyException("Diffie-Hellman private key needs x, p and g");
        }
        // 0 is kept for "not given", so only negative values are refused here.
        if (l < 0) {
            throw new InvalidKeyException("private value length " + l + " is negative");
        }
        // The fields are set before encoding, since encodeParameters reads p, g and l.
        this.x = x;
        this.p = p;
        this.g = g;
        this.l = l;
        try {
            algid = new AlgorithmId(AlgorithmId.DH_OID, encodeParameters());
            // The key bits are x as a DER INTEGER in two's complement form, with a leading zero
            // byte when the top bit is set.
            key = new DerValue(DerValue.tag_Integer, x.toByteArray()).toByteArray();
            encode();
        } catch (IOException e) {
            throw new InvalidKeyException("cannot encode the key: " + e.getMessage(), e);
        }
    }

    /**
     * Creates a key from its PKCS #8 encoding.
     *
     * @exception InvalidKeyException if <code>encoded</code> is not a
     *            Diffie-Hellman private key
     */
    DHPrivateKey(byte[] encoded) throws InvalidKeyException {
        try {
            decode(encoded);
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    /** Returns the private value x. */
    public BigInteger getX() {
        return x;
    }

    /** Returns p, g and, if it was given, the private value length. */
    public DHParameterSpec getParams() {
        // With l at 0 the spec reports no length, which matches an encoding that leaves it out.
        if (l != 0) {
            return new DHParameterSpec(p, g, l);
        }
        return new DHParameterSpec(p, g);
    }

    /** Returns the algorithm and the parameters; the private value stays out. */
    public String toString() {
        StringBuilder out = new StringBuilder("Diffie-Hellman private key, p: ")
            .append(p.toString(16)).append("\n  g: ").append(g.toString(16));
        if (l != 0) {
            out.append("\n  l: ").append(l);
        }
        return out.toString();
    }

    /** Reads x from the key bits and p, g and l from the algorithm's parameters. */
    protected void parseKeyBits() throws IOException {
        if (!algid.getOID().equals(AlgorithmId.DH_OID)) {
            throw new IOException("not a PKCS #3 Diffie-Hellman key: " + algid.getOID());
        }
        byte[] params = algid.getEncodedParams();
        if (params == null) {
            throw new IOException("Diffie-Hellman key has no parameters");
        }
        DerValue paramValue = new DerValue(params);
        if (paramValue.getTag() != DerValue.tag_Sequence) {
            throw new IOException("Diffie-Hellman parameters are not a SEQUENCE");
        }
        DerInputStream in = paramValue.toDerInputStream();
        p = in.getInteger();
        g = in.getInteger();
        // l is reset first, so a decoded key without the optional length reads as not given.
        l = 0;
        if (in.available() != 0) {
            BigInteger length = in.getInteger();
            // More than 31 bits would not fit an int: 2^31 has bit length 32 and is refused.
            if (length.signum() < 0 || length.bitLength() > 31) {
                throw new IOException("private value length " + length + " is out of range");
            }
            l = length.intValue();
        }
        // Anything after p, g and l is refused rather than ignored.
        if (in.available() != 0) {
            throw new IOException("Diffie-Hellman parameters hold more than p, g and l");
        }
        // x is read only after the parameters have passed their checks.
        x = new DerValue(key).getInteger();
    }

    /** Returns the DER encoding of the DHParameter p, g and l. */
    private byte[] encodeParameters() throws IOException {
        DerOutputStream params = new DerOutputStream();
        params.putInteger(p);
        params.putInteger(g);
        // l is left out when 0, so getParams and the encoding agree on "not given".
        if (l != 0) {
            params.putInteger(l);
        }
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, params);
        return out.toByteArray();
    }
}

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
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * An elliptic curve private key in PKCS #8 form (RFC 5915): the algorithm
 * identifier id-ecPublicKey with the curve as parameters (see
 * {@link ECPublicKey}), and as key bits
 * <pre>
 * ECPrivateKey ::= SEQUENCE {
 *     version        INTEGER { ecPrivkeyVer1(1) },
 *     privateKey     OCTET STRING,
 *     parameters [0] ECParameters OPTIONAL,
 *     publicKey  [1] BIT STRING OPTIONAL }
 * </pre>
 * where privateKey holds s in as many bytes as the order takes. Keys are
 * written without the optional fields; when read, the curve comes from the
 * algorithm identifier, or from [0] if the identifier has none.
 */
final class ECPrivateKey extends PrivateKeyInfo
    implements java.security.interfaces.ECPrivateKey, Serializable
{
    static final long serialVersionUID = 2616587613928472236L;

    private BigInteger s;

    private ECParameterSpec params;

    /**
     * Creates a key from the private value <code>s</code> on the curve of
     * <code>params</code>.
     *
     * @exception InvalidParameterSpecException if <code>params</code> is
     *            missing or not a curve that can be encoded
     * @exception InvalidKeyException if <code>s</code> is not within 1 to
     *            the order less one
     */
    ECPrivateKey(BigInteger s, ECParameterSpec params)
        throws InvalidKeyException, InvalidParameterSpecException
    {
        if (params == null) {
            throw new InvalidParameterSpecException("elliptic curve parameters are missing");
        }
        // s must lie in 1 to n-1 for the order n, so 0 and n itself are refused.
        if (s == null || s.signum() <= 0 || s.compareTo(params.getOrder()) >= 0) {
            throw new InvalidKeyException("private value must be within 1 to the order less one");
        }
        this.s = s;
        this.params = params;
        // A curve that cannot be encoded fails here with InvalidParameterSpecException, before any
        // key bits are built.
        algid = new AlgorithmId(AlgorithmId.EC_OID, ECPublicKey.encodeParameters(params));
        try {
            // The octet string is as long as the order takes in bytes: a 256-bit order gives 32,
            // and a 521-bit order gives 66.
            int size = (params.getOrder().bitLength() + 7) / 8;
            byte[] octets = new byte[size];
            byte[] bytes = s.toByteArray();
            // toByteArray may add a sign byte, which is skipped. Shorter values are right-aligned
            // behind zero bytes. A 32-byte s with its top bit set comes as 33 bytes, so skip is 1.
            int skip = Math.max(bytes.length - size, 0);
            System.arraycopy(bytes, skip, octets, size - (bytes.length - skip),
                bytes.length - skip);
            DerOutputStream fields = new DerOutputStream();
            // The version is ecPrivkeyVer1; parameters and publicKey are left out.
            fields.putInteger(BigInteger.ONE);
            fields.putOctetString(octets);
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, fields);
            key = out.toByteArray();
        } catch (IOException e) {
            throw new InvalidKeyException("cannot encode the key: " + e.getMessage(), e);
        }
        // This call is outside the try because the algorithm identifier and the key bits are both
        // set by now.
        encode();
    }

    /**
     * Creates a key from its PKCS #8 encoding.
     *
     * @exception InvalidKeyException if <code>encoded</code> is not an
     *            elliptic curve private key
     */
    ECPrivateKey(byte[] encoded) throws InvalidKeyException {
        try {
            decode(encoded);
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    /** Returns the private value s. */
    public BigInteger getS() {
        return s;
    }

    /** Returns the curve, its base point, order and cofactor. */
    public ECParameterSpec getParams() {
        return params;
    }

    /** Returns the algorithm and curve size; the private value stays out. */
    public String toString() {
        return "EC private key, " + params.getCurve().getField().getFieldSize() + " bits";
    }

    /** Reads the curve and s. */
    protected void parseKeyBits() throws IOException {
        if (!algid.getOID().equals(AlgorithmId.EC_OID)) {
            throw new IOException("not an elliptic curve key: " + algid.getOID());
        }
        DerValue value = new DerValue(key);
        if (value.getTag() != DerValue.tag_Sequence) {
            throw new IOException("ECPrivateKey is not a SEQUENCE");
        }
        DerInputStream in = value.toDerInputStream();
        BigInteger version = in.getInteger();
        if (!version.equals(BigInteger.ONE)) {
            throw new IOException("ECPrivateKey version " + version + " is not supported");
        }
        byte[] octets = in.getOctetString();
        byte[] curve = algid.getEncodedParams();
        // 0xA0 is the [0] tag, and its inner value is the curve. The algorithm identifier's
        // parameters win when both are present.
        if (in.available() != 0 && in.peekByte() == 0xA0) {
            byte[] inner = in.getDerValue().toDerInputStream().getDerValue().toByteArray();
            if (curve == null) {
                curve = inner;
            }
        }
        // 0xA1 is the [1] public key, which is read past and not checked against s. [0] must come
        // before it.
        if (in.available() != 0 && in.peekByte() == 0xA1) {
            in.getDerValue();
        }
        // Any other trailing value, or [1] placed before [0], is refused.
        if (in.available() != 0) {
            throw new IOException("ECPrivateKey holds unexpected values");
        }
        try {
            params = ECPublicKey.decodeParameters(curve);
        } catch (InvalidKeyException e) {
            throw new IOException(e.getMessage(), e);
        }
        // s is read as unsigned, so it is never negative; only 0 and values of at least the order
        // need refusing.
        s = new BigInteger(1, octets);
        if (s.signum() == 0 || s.compareTo(params.getOrder()) >= 0) {
            throw new IOException("private value is not within 1 to the order less one");
        }
    }
}

package com.ibm.crypto.provider;

import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ECPoint;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.math.ec.ECCurve;

/**
 * An elliptic curve public key in X.509 form (RFC 5480): the algorithm
 * identifier id-ecPublicKey with the curve as parameters, and the point
 * W as key bits, uncompressed (0x04, then x and y of the field's size).
 * <p>
 * A curve that has a name is written as its object identifier
 * (namedCurve); any other as its explicit parameters (specifiedCurve, X9.62
 * ECParameters). Both are read, as are compressed points.
 */
final class ECPublicKey extends X509Key
    implements java.security.interfaces.ECPublicKey, Serializable
{
    static final long serialVersionUID = -1706288934516734069L;

    private ECPoint w;

    private ECParameterSpec params;

    /**
     * Creates a key from the point <code>w</code> on the curve of
     * <code>params</code>.
     *
     * @exception InvalidParameterSpecException if <code>params</code> is
     *            missing or not a valid curve
     * @exception InvalidKeyException if <code>w</code> is not a point of the
     *            curve other than the point at infinity
     */
    ECPublicKey(ECPoint w, ECParameterSpec params)
        throws InvalidKeyException, InvalidParameterSpecException
    {
        if (params == null) {
            throw new InvalidParameterSpecException("elliptic curve parameters are missing");
        }
        // Infinity has no affine coordinates, so it is refused before they are read.
        if (w == null || ECPoint.POINT_INFINITY.equals(w)) {
            throw new InvalidKeyException("public point is missing or at infinity");
        }
        this.w = w;
        this.params = params;
        // An invalid curve fails here with InvalidParameterSpecException, before the point check.
        ECCurve curve = toCurve(params);
        try {
            // A point off the curve makes validatePoint throw IllegalArgumentException, which
            // becomes InvalidKeyException.
            curve.validatePoint(w.getAffineX(), w.getAffineY());
        } catch (IllegalArgumentException e) {
            throw new InvalidKeyException("public point is not on the curve", e);
        }
        // Named curves are written as their identifier and others explicitly; the point is always
        // written uncompressed.
        algid = new AlgorithmId(AlgorithmId.EC_OID, encodeParameters(params));
        key = encodePoint(w, params.getCurve());
        encode();
    }

    /**
     * Creates a key from its X.509 encoding.
     *
     * @exception InvalidKeyException if <code>encoded</code> is not an
     *            elliptic curve public key
     */
    ECPublicKey(byte[] encoded) throws InvalidKeyException {
        decode(encoded);
    }

    /** Returns the public point W. */
    public ECPoint getW() {
        return w;
    }

    /** Returns the curve, its base point, order and cofactor. */
    public ECParameterSpec getParams() {
        return params;
    }

    public String toString() {
        return "EC public key, " + params.getCurve().getField().getFieldSize() + " bits\n  x: "
            + w.getAffineX().toString(16) + "\n  y: " + w.getAffineY().toString(16);
    }

    /** Reads the curve from the algorithm's parameters and W from the key bits. */
    protected void parseKeyBits() throws InvalidKeyException {
        if (!algid.getOID().equals(AlgorithmId.EC_OID)) {
            throw new InvalidKeyException("not an elliptic curve key: " + algid.getOID());
        }
        // The curve is needed first, since the point is decoded on it.
        params = decodeParameters(algid.getEncodedParams());
        try {
            // decodePoint takes both compressed and uncompressed forms. A malformed encoding
            // throws IllegalArgumentException, which is turned into InvalidKeyException below.
            org.bouncycastle.math.ec.ECPoint point = toCurve(params).decodePoint(key);
            // A single zero byte decodes to the point at infinity, which cannot serve as a public
            // key.
            if (point.isInfinity()) {
                throw new InvalidKeyException("public point is at infinity");
            }
            w = EC5Util.convertPoint(point);
        } catch (IllegalArgumentException | InvalidParameterSpecException e) {
            throw new InvalidKeyException("public point is not valid: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the uncompressed encoding of <code>w</code>: 0x04, then x and y
     * each in as many bytes as the field's size takes.
     */
    static byte[] encodePoint(ECPoint w, EllipticCurve curve) {
        // Each coordinate fills the field's size in whole bytes: a 521-bit field gives 66 bytes,
        // so 133 bytes in all.
        int size = (curve.getField().getFieldSize() + 7) / 8;
        byte[] out = new byte[1 + 2 * size];
        out[0] = 0x04;
        copyFixed(w.getAffineX(), out, 1, size);
        copyFixed(w.getAffineY(), out, 1 + size, size);
        return out;
    }

    /** Writes the unsigned value <code>v</code> right-aligned in <code>size</code> bytes. */
    private static void copyFixed(BigInteger v, byte[] out, int at, int size) {
        byte[] bytes = v.toByteArray();
        // toByteArray may give a sign byte beyond size, which is dropped. Shorter values leave
        // zero bytes in front, since out starts zeroed.
        int skip = Math.max(bytes.length - size, 0);
        int length = bytes.length - skip;
        System.arraycopy(bytes, skip, out, at + size - length, length);
    }

    /**
     * Returns the parameters of an elliptic curve key as the DER value that
     * follows id-ecPublicKey: the curve's object identifier if it has a
     * name, otherwise its explicit parameters.
     *
     * @exception InvalidParameterSpecException if <code>params</code> is not
     *            a curve that can be encoded
     */
    static byte[] encodeParameters(ECParameterSpec params) throws InvalidParameterSpecException {
        try {
            // The named form is tried first, so explicit parameters equal to a named curve are
            // written as its identifier.
            ASN1ObjectIdentifier oid = NamedCurves.oidOf(params);
            if (oid != null) {
                return oid.getEncoded(ASN1Encoding.DER);
            }
            ECCurve curve = toCurve(params);
            // The base point goes in uncompressed, and the curve's seed, if any, is kept.
            X9ECParameters explicit = new X9ECParameters(curve,
                new X9ECPoint(EC5Util.convertPoint(curve, params.getGenerator()), false),
                params.getOrder(), BigInteger.valueOf(params.getCofactor()),
                params.getCurve().getSeed());
            return explicit.getEncoded(ASN1Encoding.DER);
        } catch (IOException | IllegalArgumentException e) {
            throw new InvalidParameterSpecException("cannot encode the curve: " + e.getMessage());
        }
    }

    /**
     * Returns the curve that the DER value <code>encoded</code>, the
     * parameters of an elliptic curve key, names or spells out.
     *
     * @exception InvalidKeyException if they are missing, implicit, or not
     *            a valid curve
     */
    static ECParameterSpec decodeParameters(byte[] encoded) throws InvalidKeyException {
        if (encoded == null) {
            throw new InvalidKeyException("elliptic curve key has no curve parameters");
        }
        try {
            DerValue value = new DerValue(encoded);
            X9ECParameters x9;
            // A namedCurve identifier must be one that the table knows.
            if (value.getTag() == DerValue.tag_ObjectId) {
                x9 = ECNamedCurveTable.getByOID(
                    new ASN1ObjectIdentifier(value.getOID().toString()));
                if (x9 == null) {
                    throw new InvalidKeyException("unknown named curve " + value.getOID());
                }
            } else if (value.getTag() == DerValue.tag_Sequence) {
                // A specifiedCurve is parsed again from the raw bytes as X9.62 ECParameters.
                x9 = X9ECParameters.getInstance(ASN1Primitive.fromByteArray(encoded));
            } else {
                // Anything else, such as the NULL of implicitlyCA, is refused.
                throw new InvalidKeyException("implicit curve parameters are not supported");
            }
            return toSpec(x9);
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            throw new InvalidKeyException("curve parameters are not valid: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the curve of <code>params</code> for point arithmetic.
     *
     * @exception InvalidParameterSpecException if it is not a valid curve
     */
    static ECCurve toCurve(ECParameterSpec params) throws InvalidParameterSpecException {
        try {
            // Conversion failures are runtime exceptions, and here they become a checked
            // exception.
            return EC5Util.convertCurve(params.getCurve());
        } catch (RuntimeException e) {
            throw new InvalidParameterSpecException("not a valid curve: " + e.getMessage());
        }
    }

    /**
     * Returns the domain parameters of <code>x9</code>.
     *
     * @exception InvalidKeyException if they have no cofactor
     */
    private static ECParameterSpec toSpec(X9ECParameters x9) throws InvalidKeyException {
        // ECParameterSpec needs a cofactor, so parameters without one cannot be used.
        if (x9.getH() == null) {
            throw new InvalidKeyException("curve parameters have no cofactor");
        }
        // The seed is not carried over.
        EllipticCurve curve = EC5Util.convertCurve(x9.getCurve(), null);
        return new ECParameterSpec(curve, EC5Util.convertPoint(x9.getG()), x9.getN(),
            x9.getH().intValue());
    }

    /** The named curves, matched by their values. */
    private static final class NamedCurves {

        /** Every named curve, each object identifier once. */
        private static final List<Object[]> CURVES = load();

        /**
         * This runs once, when NamedCurves is first used, which is on the first oidOf call.
         */
        private static List<Object[]> load() {
            List<Object[]> curves = new ArrayList<>();
            Set<ASN1ObjectIdentifier> seen = new HashSet<>();
            Enumeration<?> names = ECNamedCurveTable.getNames();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                ASN1ObjectIdentifier oid = ECNamedCurveTable.getOID(name);
                X9ECParameters x9 = ECNamedCurveTable.getByName(name);
                // Several names share one identifier, and only the first name's curve is kept. The
                // seen set is checked last, so a name skipped for another reason never claims its
                // identifier.
                if (oid == null || x9 == null || x9.getH() == null || !seen.add(oid)) {
                    continue;
                }
                try {
                    curves.add(new Object[] {toSpec(x9), oid});
                } catch (InvalidKeyException e) {
                    // a curve without a cofactor cannot be matched
                }
            }
            return curves;
        }

        /** Returns the object identifier of the named curve equal to <code>params</code>, or null. */
        static ASN1ObjectIdentifier oidOf(ECParameterSpec params) {
            // This is a linear scan over all named curves on every call.
            for (Object[] entry : CURVES) {
                ECParameterSpec named = (ECParameterSpec) entry[0];
                // Curves are matched by value, with the cheap fields compared first. EllipticCurve
                // equality covers the field, a and b but not the seed, so a specified curve equal
                // to a named one still matches.
                if (named.getCofactor() == params.getCofactor()
                    && named.getOrder().equals(params.getOrder())
                    && named.getGenerator().equals(params.getGenerator())
                    && named.getCurve().equals(params.getCurve())) {
                    return (ASN1ObjectIdentifier) entry[1];
                }
            }
            return null;
        }
    }
}

package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.field.PolynomialExtensionField;

/**
 * Domain parameters of the named curves of SEC 2, X9.62, FIPS 186 and
 * others, found by name (such as secp256r1, prime256v1, P-256 or sect283k1)
 * or by object identifier in dotted form.
 */
final class ECNamedCurve {

    /**
     * The cache is keyed by the trimmed name or identifier as given, so aliases of one curve get
     * separate entries. Two callers may build the same entry at once; both build it from the same
     * table entry, and the later put wins.
     */
    private static final Map<String, ECParameterSpec> SPECS = new ConcurrentHashMap<>();

    private ECNamedCurve() {
    }

    /**
     * Returns the parameters of the named curve, or null when the name or
     * object identifier is not one of a known curve.
     */
    static ECParameterSpec getECParameterSpec(String name) {
        if (name == null) {
            return null;
        }
        // Surrounding spaces are dropped, so " P-256 " finds the same entry as "P-256".
        String key = name.trim();
        ECParameterSpec spec = SPECS.get(key);
        if (spec != null) {
            return spec;
        }
        X9ECParameters x9;
        if (isOid(key)) {
            x9 = ECNamedCurveTable.getByOID(new ASN1ObjectIdentifier(key));
        } else {
            x9 = ECNamedCurveTable.getByName(key);
        }
        if (x9 == null) {
            // Unknown names are not cached, so each such lookup asks the table again.
            return null;
        }
        spec = toSpec(x9);
        SPECS.put(key, spec);
        return spec;
    }

    private static boolean isOid(String s) {
        // Only the dotted form matches: the first arc is 0 to 2, there are at least two arcs, and
        // there are no leading zeros. "1.2" matches; "1", "3.1" and "1.02" do not.
        return s.matches("[0-2](\\.(0|[1-9][0-9]*))+");
    }

    private static ECParameterSpec toSpec(X9ECParameters x9) {
        ECCurve curve = x9.getCurve();
        ECField field;
        if (ECAlgorithms.isFpCurve(curve)) {
            field = new ECFieldFp(curve.getField().getCharacteristic());
        } else {
            // exponents present in the reduction polynomial, lowest first: 0, k..., m
            int[] exponents = ((PolynomialExtensionField) curve.getField())
                    .getMinimalPolynomial().getExponentsPresent();
            int m = exponents[exponents.length - 1];
            // ECFieldF2m wants the middle exponents highest first. x^163 + x^7 + x^6 + x^3 + 1
            // gives exponents 0, 3, 6, 7, 163, so m is 163 and ks is 7, 6, 3.
            int[] ks = new int[exponents.length - 2];
            for (int i = 0; i < ks.length; i++) {
                ks[i] = exponents[exponents.length - 2 - i];
            }
            field = new ECFieldF2m(m, ks);
        }
        EllipticCurve ellipticCurve = new EllipticCurve(field,
                curve.getA().toBigInteger(), curve.getB().toBigInteger());
        // The point is normalized so that its affine coordinates can be read.
        org.bouncycastle.math.ec.ECPoint g = x9.getG().normalize();
        ECPoint generator = new ECPoint(g.getAffineXCoord().toBigInteger(),
                                        g.getAffineYCoord().toBigInteger());
        // A missing cofactor is taken as 1.
        BigInteger h = x9.getH();
        return new ECParameterSpec(ellipticCurve, generator, x9.getN(),
                                   h == null ? 1 : h.intValue());
    }
}

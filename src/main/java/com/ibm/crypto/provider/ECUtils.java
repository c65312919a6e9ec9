package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

import org.bouncycastle.math.ec.ECCurve;

/**
 * Point arithmetic on elliptic curves over prime fields (y^2 = x^3 + ax + b)
 * and binary fields in polynomial basis (y^2 + xy = x^3 + ax^2 + b). Points
 * are affine; {@link ECPoint#POINT_INFINITY} is the neutral element.
 */
final class ECUtils {

    /** The last curve converted, with its converted form. */
    private static volatile CurveEntry lastCurve;

    private ECUtils() {
    }

    /**
     * Computes k * p on the curve. A negative k multiplies the negated
     * point.
     *
     * @throws IllegalArgumentException if p is not on the curve or the curve
     *             is over a binary field in normal basis
     */
    static ECPoint multiply(BigInteger k, ECPoint p, EllipticCurve c) {
        // Converting the curve and point first means a point off the curve throws even when k is
        // zero.
        ECCurve curve = toCurve(c);
        org.bouncycastle.math.ec.ECPoint point = toPoint(curve, p);
        // The infinity and zero cases return before the ladder, which would give infinity anyway.
        if (point.isInfinity() || k.signum() == 0) {
            return ECPoint.POINT_INFINITY;
        }
        // The ladder runs on |k| and the sign is applied once at the end: k = -3 gives -(3p).
        org.bouncycastle.math.ec.ECPoint product = ladder(point, k.abs(), curve);
        return fromPoint(k.signum() < 0 ? product.negate() : product);
    }

    /**
     * Computes p1 + p2 on the curve.
     *
     * @throws IllegalArgumentException if a point is not on the curve or the
     *             curve is over a binary field in normal basis
     */
    static ECPoint add(ECPoint p1, ECPoint p2, EllipticCurve c) {
        ECCurve curve = toCurve(c);
        return fromPoint(toPoint(curve, p1).add(toPoint(curve, p2)));
    }

    /**
     * Montgomery ladder: one addition and one doubling for every bit of k,
     * whatever its value. The curve's own multipliers want the group order,
     * which an EllipticCurve does not carry.
     */
    private static org.bouncycastle.math.ec.ECPoint ladder(org.bouncycastle.math.ec.ECPoint p,
                                                          BigInteger k, ECCurve curve) {
        // After every step r1 = r0 + p. For k = 5 (binary 101): (O, p) becomes (p, 2p), then (2p,
        // 3p), then (5p, 6p), and r0 = 5p.
        org.bouncycastle.math.ec.ECPoint r0 = curve.getInfinity();
        org.bouncycastle.math.ec.ECPoint r1 = p;
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            // Both branches make one add and one twice, so the work depends only on the bit length
            // of k.
            if (k.testBit(i)) {
                r0 = r0.add(r1);
                r1 = r1.twice();
            } else {
                r1 = r0.add(r1);
                r0 = r0.twice();
            }
        }
        return r0;
    }

    private static ECCurve toCurve(EllipticCurve c) {
        // The volatile field is read once, so the check and the return use the same entry.
        CurveEntry entry = lastCurve;
        // Only one curve is held; a call with another curve replaces it.
        if (entry != null && entry.spec.equals(c)) {
            return entry.curve;
        }
        ECField field = c.getField();
        ECCurve curve;
        if (field instanceof ECFieldFp) {
            curve = new ECCurve.Fp(((ECFieldFp) field).getP(), c.getA(), c.getB(), null, null);
        } else if (field instanceof ECFieldF2m) {
            ECFieldF2m f2m = (ECFieldF2m) field;
            int[] ks = f2m.getMidTermsOfReductionPolynomial();
            if (ks == null) {
                throw new IllegalArgumentException("binary fields in normal basis are not supported");
            }
            // The sort runs on a copy, so the array the field returned keeps its order.
            ks = ks.clone();
            Arrays.sort(ks);
            // One middle term is a trinomial, which passes 0 for the two unused terms; otherwise
            // the three sorted terms go in ascending order.
            if (ks.length == 1) {
                curve = new ECCurve.F2m(f2m.getM(), ks[0], 0, 0, c.getA(), c.getB(), null, null);
            } else {
                curve = new ECCurve.F2m(f2m.getM(), ks[0], ks[1], ks[2], c.getA(), c.getB(),
                                        null, null);
            }
        } else {
            throw new IllegalArgumentException("unknown field type: " + field);
        }
        // Spec and curve are published as one object, so a reader never sees one without the
        // other.
        lastCurve = new CurveEntry(c, curve);
        return curve;
    }

    private static org.bouncycastle.math.ec.ECPoint toPoint(ECCurve curve, ECPoint p) {
        // Infinity has no affine coordinates, so it is mapped before validatePoint is called.
        if (ECPoint.POINT_INFINITY.equals(p)) {
            return curve.getInfinity();
        }
        return curve.validatePoint(p.getAffineX(), p.getAffineY());
    }

    private static ECPoint fromPoint(org.bouncycastle.math.ec.ECPoint p) {
        // The point is normalized to affine first, because the affine coordinates are only read
        // after normalization.
        org.bouncycastle.math.ec.ECPoint n = p.normalize();
        if (n.isInfinity()) {
            return ECPoint.POINT_INFINITY;
        }
        return new ECPoint(n.getAffineXCoord().toBigInteger(), n.getAffineYCoord().toBigInteger());
    }

    /** A curve and its converted form. */
    private static final class CurveEntry {
        final EllipticCurve spec;
        final ECCurve curve;

        CurveEntry(EllipticCurve spec, ECCurve curve) {
            this.spec = spec;
            this.curve = curve;
        }
    }
}

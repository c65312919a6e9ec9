package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;

/**
 * The AlgorithmIdentifier of a DSA key (RFC 3279, 2.3.2), which is also
 * its domain parameters:
 * <pre>
 * Dss-Parms ::= SEQUENCE { p INTEGER, q INTEGER, g INTEGER }
 * </pre>
 * When p, q and g are all null the parameters are absent, as in a
 * certificate whose key inherits them from its issuer.
 */
public class AlgIdDSA extends AlgorithmId implements DSAParams {

    private final BigInteger p;

    private final BigInteger q;

    private final BigInteger g;

    /**
     * Creates the identifier of DSA with the prime <code>p</code>, the
     * subprime <code>q</code> and the base <code>g</code>.
     *
     * @exception IllegalArgumentException if some but not all of them are
     *            null
     */
    public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g) {
        // No parameter bytes are passed to the superclass; encodeParams below builds them from p,
        // q and g.
        super(DSA_OID);
        boolean absent = p == null && q == null && g == null;
        // Either all three are null (parameters absent) or none is; a partial set is refused.
        if (!absent && (p == null || q == null || g == null)) {
            throw new IllegalArgumentException("DSA parameters need all of p, q and g");
        }
        this.p = p;
        this.q = q;
        this.g = g;
    }

    /** Returns the prime p. */
    public BigInteger getP() {
        return p;
    }

    /** Returns the subprime q. */
    public BigInteger getQ() {
        return q;
    }

    /** Returns the base g. */
    public BigInteger getG() {
        return g;
    }

    /** Encodes p, q and g as a SEQUENCE, or returns null if they are absent. */
    protected byte[] encodeParams() {
        // Testing p alone is enough, since the constructor lets p be null only when q and g are
        // too. Returning null makes AlgorithmId.encode leave out the parameters.
        if (p == null) {
            return null;
        }
        try {
            DerOutputStream pqg = new DerOutputStream();
            pqg.putInteger(p);
            pqg.putInteger(q);
            pqg.putInteger(g);
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, pqg);
            return out.toByteArray();
        } catch (IOException e) {
            // writing integers to memory does not fail
            throw new IllegalStateException(e);
        }
    }

    /** Returns the name of the algorithm and the parameters. */
    public String toString() {
        if (p == null) {
            return getName();
        }
        // The numbers are shown in hexadecimal, e.g. a g of 255 shows as "ff".
        return getName() + "\n\tp: " + p.toString(16) + "\n\tq: " + q.toString(16)
            + "\n\tg: " + g.toString(16);
    }
}

package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.ProviderException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

/**
 * An EC public key of this provider: its point and curve, with the point
 * also in the form a token takes it (CKA_EC_POINT: the uncompressed point in
 * a DER OCTET STRING).
 */
final class PKCS11ECPublicKey implements ECPublicKey {

    private static final long serialVersionUID = 1L;

    private final ECPoint w;
    private final ECParameterSpec params;

    /**
     * The point and curve are stored as given, not checked against each other.
     */
    PKCS11ECPublicKey(ECPoint w, ECParameterSpec params) {
        this.w = w;
        this.params = params;
    }

    /** Returns the uncompressed point in a DER OCTET STRING. */
    byte[] getEncodedW() {
        // Worked example for a 256-bit curve: the 65-byte point gets the tag and one length byte,
        // 67 bytes in all. A 521-bit curve gives a 133-byte point, which needs a two-byte
        // long-form length, 136 bytes in all.
        try {
            return new DerValue(DerValue.tag_OctetString,
                PKCS11ECKeyFactory.getEncodedPublicValue(this)).toByteArray();
        } catch (IOException e) {
            throw new ProviderException(e);
        }
    }

    public ECPoint getW() {
        return w;
    }

    public ECParameterSpec getParams() {
        return params;
    }

    public String getAlgorithm() {
        return "EC";
    }

    public String getFormat() {
        return "X.509";
    }

    /** Returns the X.509 SubjectPublicKeyInfo encoding. */
    public byte[] getEncoded() {
        try {
            // The encoding is rebuilt by the platform EC factory on every call. A curve the
            // factory rejects throws ProviderException.
            return KeyFactory.getInstance("EC").generatePublic(
                new ECPublicKeySpec(w, params)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }
}

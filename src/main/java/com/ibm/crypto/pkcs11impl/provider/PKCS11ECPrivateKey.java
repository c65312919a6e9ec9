/*
 * Wraps an EC private key object held on the token together with its curve. The curve is kept in
 * memory, so getParams never asks the token, while getS reads the value through TokenPrivateKey.
 * encode builds the PKCS#8 form by passing the value and the curve to the platform's EC
 * KeyFactory.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.ProviderException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;

/**
 * An EC private key held by the token, with its curve.
 */
final class PKCS11ECPrivateKey extends TokenPrivateKey implements ECPrivateKey {

    private static final long serialVersionUID = 1L;

    private final ECParameterSpec params;

    PKCS11ECPrivateKey(SessionManager sessionManager, PKCS11Object object, ECParameterSpec params) {
        super(sessionManager, object);
        this.params = params;
    }

    public ECParameterSpec getParams() {
        return params;
    }

    /**
     * Returns the private value.
     *
     * @exception ProviderException if the token does not reveal it
     */
    public BigInteger getS() {
        return getValue();
    }

    public String getAlgorithm() {
        return "EC";
    }

    byte[] encode(BigInteger s) {
        try {
            // Building the encoding needs S in memory; any factory failure becomes an unchecked
            // ProviderException.
            return KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(s, params)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }
}

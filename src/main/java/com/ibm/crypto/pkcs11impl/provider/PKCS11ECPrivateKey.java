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
 * An EC private key held by the token: its object and its curve. The private
 * value is read from the token when asked for, if the token reveals it.
 */
final class PKCS11ECPrivateKey implements ECPrivateKey {

    private static final long serialVersionUID = 1L;

    private final transient SessionManager sessionManager;
    private final transient PKCS11Object object;
    private final ECParameterSpec params;

    PKCS11ECPrivateKey(SessionManager sessionManager, PKCS11Object object, ECParameterSpec params) {
        this.sessionManager = sessionManager;
        this.object = object;
        this.params = params;
    }

    PKCS11Object getObject() {
        return object;
    }

    /** Returns whether the key's object is on the manager's token. */
    boolean isOn(SessionManager manager) {
        return manager.getToken() != null && manager.getToken() == sessionManager.getToken();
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
        byte[] s = (byte[]) sessionManager.readAttribute(object, PKCS11Object.VALUE);
        if (s == null) {
            throw new ProviderException("The token does not reveal the private value");
        }
        return new BigInteger(1, s);
    }

    public String getAlgorithm() {
        return "EC";
    }

    /** Returns "PKCS#8", or null if the token does not reveal the key. */
    public String getFormat() {
        return getEncoded() == null ? null : "PKCS#8";
    }

    /** Returns the PKCS #8 encoding, or null if the token does not reveal the key. */
    public byte[] getEncoded() {
        byte[] s = (byte[]) sessionManager.readAttribute(object, PKCS11Object.VALUE);
        if (s == null) {
            return null;
        }
        try {
            return KeyFactory.getInstance("EC").generatePrivate(
                new ECPrivateKeySpec(new BigInteger(1, s), params)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }
}

package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.io.IOException;
import java.math.BigInteger;
import java.security.ProviderException;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.pkcs.DHParameter;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * A Diffie-Hellman private key held by the token: its object and its
 * parameters. The private value is read from the token when asked for, if
 * the token reveals it.
 */
final class DHPKCS11PrivateKey implements DHPrivateKey {

    private static final long serialVersionUID = 1L;

    private final transient SessionManager sessionManager;
    private final transient PKCS11Object object;
    private final DHParameterSpec params;

    DHPKCS11PrivateKey(SessionManager sessionManager, PKCS11Object object, DHParameterSpec params) {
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

    public DHParameterSpec getParams() {
        return params;
    }

    /**
     * Returns the private value.
     *
     * @exception ProviderException if the token does not reveal it
     */
    public BigInteger getX() {
        byte[] x = (byte[]) sessionManager.readAttribute(object, PKCS11Object.VALUE);
        if (x == null) {
            throw new ProviderException("The token does not reveal the private value");
        }
        return new BigInteger(1, x);
    }

    public String getAlgorithm() {
        return "DH";
    }

    /** Returns "PKCS#8", or null if the token does not reveal the key. */
    public String getFormat() {
        return getEncoded() == null ? null : "PKCS#8";
    }

    /** Returns the PKCS #8 encoding, or null if the token does not reveal the key. */
    public byte[] getEncoded() {
        byte[] x = (byte[]) sessionManager.readAttribute(object, PKCS11Object.VALUE);
        if (x == null) {
            return null;
        }
        // PrivateKeyInfo with the PKCS #3 parameters p, g and, if set, l.
        try {
            return new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.dhKeyAgreement,
                new DHParameter(params.getP(), params.getG(), params.getL())),
                new ASN1Integer(new BigInteger(1, x))).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new ProviderException(e);
        }
    }
}

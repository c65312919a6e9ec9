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
 * A Diffie-Hellman private key held by the token, with its parameters.
 */
final class DHPKCS11PrivateKey extends TokenPrivateKey implements DHPrivateKey {

    private static final long serialVersionUID = 1L;

    private final DHParameterSpec params;

    DHPKCS11PrivateKey(SessionManager sessionManager, PKCS11Object object, DHParameterSpec params) {
        super(sessionManager, object);
        // Kept as given; getParams returns this same object.
        this.params = params;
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
        return getValue();
    }

    public String getAlgorithm() {
        return "DH";
    }

    /** The PrivateKeyInfo with the PKCS #3 parameters p, g and, if set, l. */
    byte[] encode(BigInteger x) {
        try {
            // p, g and l come from the stored parameters, so only x has to come from the caller.
            return new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.dhKeyAgreement,
                new DHParameter(params.getP(), params.getG(), params.getL())),
                new ASN1Integer(x)).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            // Rethrown unchecked because encode declares no checked exception.
            throw new ProviderException(e);
        }
    }
}

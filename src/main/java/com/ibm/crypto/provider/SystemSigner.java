package com.ibm.crypto.provider;

import java.security.Certificate;
import java.security.IdentityScope;
import java.security.InvalidParameterException;
import java.security.KeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signer;

/**
 * A Signer with a package-settable trust flag.
 */
public class SystemSigner extends Signer {
    private static final long serialVersionUID = -2127743304301557711L;
    private static final String strings[];
    private boolean trusted = false;

    /**
     * Constructor taking name with no scope.
     * 
     * @param name the name for this Signer
     */
    public SystemSigner(String name) {
	super(name);
    }

    /**
     * Constructor.
     * 
     * @param name the identity name.
     * @param scope the scope of the identity.
     */
    public SystemSigner(String name, IdentityScope scope) throws KeyManagementException {
	super(name, scope);
    }

    /**
     * Sets this Signer to trusted (or untrusted).
     * 
     * @param trusted set to true if this Signer is trusted.
     */
    void setTrusted(boolean trusted) {
	this.trusted = trusted;
    }

    /**
     * Returns true if this Signer is trusted, otherwise returns
     * false.
     * 
     * @return true if this Signer is trusted.
     */
    public boolean isTrusted() {
	return trusted;
    }

    /**
     * Package accessible wrapper for the protected setKeyPair method.
     */
    void assignKeyPair(KeyPair pair) throws InvalidParameterException, KeyException {
	setKeyPair(pair);
    }

    /**
     * Package accessible wrapper for the protected setInfo method.
     */
    void setInfoText(String info) {
	setInfo(info);
    }

    /**
     * Package accessible wrapper for the protected addCertificate method.
     */
    void attachCertificate(Certificate certificate) throws KeyManagementException {
	addCertificate(certificate);
    }

    /**
     * Removes all certificates associated with this Signer.
     */
    void clearCertificates() throws KeyManagementException {
	Certificate certs[] = certificates();
	for (int counter = 0; counter < certs.length; counter++)
	    removeCertificate(certs[counter]);
    }

    /**
     * Package accessible wrapper for the protected getPrivateKey method.
     */
    PrivateKey getSigningKey() {
	return getPrivateKey();
    }

    /**
     * Returns a short string describing this Signer.
     * 
     * @return information about this Signer.
     */
    public String toString() {
	String trustString = strings[1];
	if (trusted)
	    trustString = strings[0];
	return super.toString() + "" + trustString + "";
    }

    static {
	String tmp[] = { "", "" };
	for (int j = 0; j < tmp.length; j++) {
	    char[] tmp4 = tmp[j].toCharArray();
	    for (int i = 0, dec; tmp4.length > i; i++) {
		switch (i % 5) {
		case 0:
		    dec = 40;
		    break;

		case 1:
		    dec = 66;
		    break;

		case 2:
		    dec = 14;
		    break;

		case 3:
		    dec = 117;
		    break;

		default:
		    dec = 115;
		    break;
		}
		tmp4[i] ^= dec;
	    }
	    tmp[j] = new String(tmp4).intern();
	}
	strings = tmp;
    }
}

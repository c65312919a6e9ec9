package com.ibm.crypto.provider;

import java.io.Serializable;
import java.security.Certificate;
import java.security.Identity;
import java.security.IdentityScope;
import java.security.InvalidParameterException;
import java.security.KeyManagementException;
import java.security.PublicKey;

/**
 * Class SystemIdentity extends the Identity class, which represents
 * identities of entities in the security system.
 */
public class SystemIdentity extends Identity implements Serializable {
    private static final long serialVersionUID = 9060648952088498478L;
    private static final String strings[];
    private String info;
    boolean trusted = false;

    /**
     * Constructor taking a name and a scope.
     * 
     * @param name the SystemIdentity name.
     * @param scope the scope of the identity.
     */
    public SystemIdentity(String name, IdentityScope scope) throws InvalidParameterException, KeyManagementException {
        super(name, scope);	
    }

    /**
     * Tell whether or not this SystemIdentity is trusted. No public
     * method of setting trust is provided.
     * 
     * @return true if this SystemIdentity is trusted.
     */
    public boolean isTrusted() {
	return trusted;
    }

    /**
     * Allows subclasses to set their own isTrusted value.
     * 
     * @param trusted the new trust value.
     */
    protected void setTrusted(boolean trusted) {
	this.trusted = trusted;
    }

    /**
     * Package-accessible wrapper for the protected setInfo method.
     */
    void setInfoText(String info) {
	super.setInfo(info);
    }

    /**
     * Package-accessible wrapper for getInfo.
     */
    String getInfoText() {
	return super.getInfo();
    }

    /**
     * Package-accessible wrapper for the protected setPublicKey method.
     */
    void assignPublicKey(PublicKey key) throws KeyManagementException {
	setPublicKey(key);
    }

    /**
     * Package-accessible wrapper for the protected addCertificate method.
     */
    void attachCertificate(Certificate certificate) throws KeyManagementException {
	addCertificate(certificate);
    }

    /**
     * Removes all certificates associated with this SystemIdentity.
     */
    void clearCertificates() throws KeyManagementException {
	Certificate certs[] = certificates();
	for (int counter = 0; counter < certs.length; counter++)
	    removeCertificate(certs[counter]);
    }

    /**
     * Returns a short string describing this SystemIdentity.
     */
    public String toString() {
	String trustString = strings[0];
	if (trusted)
	    trustString = strings[1];
	return super.toString() + "" + trustString + "";
    }

    static {
	String tmp[] = { "", "" };
	for (int j = 0; j < tmp.length; j++) {
	    char[] tmp4 = tmp[j].toCharArray();
	    for (int i = 0, dec; tmp4.length > i; i++) {
		switch (i % 5) {
		case 0:
		    dec = 24;
		    break;

		case 1:
		    dec = 89;
		    break;

		case 2:
		    dec = 4;
		    break;

		case 3:
		    dec = 79;
		    break;

		default:
		    dec = 109;
		    break;
		}
		tmp4[i] ^= dec;
	    }
	    tmp[j] = new String(tmp4).intern();
	}
	strings = tmp;
    }
}

package com.ibm.gsk.ikeyman.keystore.entry;

import com.ibm.gsk.ikeyman.keystore.entry.DisplayItemFactory.ValidityItem;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * A certificate, with its private key if it is a CertificateKeyItem. Certificates are written as
 * base64 text unless another form is asked for.
 */
public interface CertificateItem extends Entry {
	/**
	 * @return the certificate
	 */
	public X509Certificate getCertificate();

	/**
	 * @return the public key of the certificate
	 */
	public PublicKey getPublicKey();

	/**
	 * @return the validity period of the certificate
	 */
	public ValidityItem getValidity();

	/**
	 * @return whether the certificate is trusted: true unless the database it was read from
	 *         marks it as not trusted
	 */
	public boolean isTrusted();

	/**
	 * @param trusted whether the certificate is trusted where it is stored next
	 */
	public void setTrusted(boolean trusted);
}

package com.ibm.gsk.ikeyman.keystore.entry;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.security.pkcs10.CertificationRequest;

import java.security.Provider;
import java.security.PublicKey;

/**
 * A PKCS#10 certificate request, with its private key if it is a CertificateRequestKeyItem.
 * Requests are written as base64 text unless another form is asked for.
 */
public interface CertificateRequestItem extends Entry {
	/**
	 * @return the signed request
	 * @throws KeyManagerException if the request cannot be signed
	 */
	public CertificationRequest getRequest() throws KeyManagerException;

	/**
	 * @return the public key to certify
	 */
	public PublicKey getPublicKey();

	/**
	 * Issues the certificate this request asks for: the subject, public key and requested
	 * extensions of the request, signed by a personal certificate.
	 *
	 * @param signer the certificate authority: its subject is the issuer of the new certificate,
	 *            and its private key signs it
	 * @param expire the number of days the new certificate is valid from now
	 * @param serialNumber the serial number of the new certificate, or null for a random one
	 * @param provider the provider that signs with the signer's private key, or null for any
	 * @return the new certificate, under the label of this request
	 * @throws KeyManagerException CERTIFICATE_ERROR if the signature of the request is not valid,
	 *         or if the certificate cannot be made or signed
	 */
	public CertificateItem sign(CertificateKeyItem signer, int expire, Integer serialNumber, Provider provider) throws KeyManagerException;
}

package com.ibm.gsk.ikeyman.keystore.entry;

import com.ibm.gsk.ikeyman.command.CommandParameters;
import com.ibm.gsk.ikeyman.error.KeyManagerException;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

/**
 * A personal certificate: a certificate with its private key and its chain of issuers.
 */
public interface CertificateKeyItem extends CertificateItem {
	/**
	 * @return the private key
	 */
	public PrivateKey getPrivateKey();

	/**
	 * @return the certificate followed by its issuers, as far as they are known
	 */
	public X509Certificate[] getCertificateChain();

	/**
	 * @return whether the database it was read from has it as its default personal certificate
	 */
	public boolean isDefault();

	/**
	 * @param isDefault whether it is the default personal certificate where it is stored next
	 */
	public void setDefault(boolean isDefault);

	/**
	 * Makes a new certificate request for the key of this certificate, with the subject and the
	 * subject alternative names of the certificate, and the extended key usage of the command
	 * (-eku) if it gives one, or else that of the certificate.
	 *
	 * @param params the parameters of the command
	 * @param provider the provider that signs the request with the private key, or null for any
	 * @return the signed request
	 * @throws KeyManagerException if the request cannot be made or signed
	 */
	public CertificateRequestItem toCertRequest(CommandParameters params, Provider provider) throws KeyManagerException;
}

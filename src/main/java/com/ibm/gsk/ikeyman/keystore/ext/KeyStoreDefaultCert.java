package com.ibm.gsk.ikeyman.keystore.ext;

import com.ibm.gsk.ikeyman.error.KeyManagerException;

/**
 * A key database that has a default personal certificate, the one used when no label is given.
 */
public interface KeyStoreDefaultCert {
	/**
	 * @return the label of the default personal certificate
	 * @throws KeyManagerException NO_DEFAULT_CERTIFICATE if none has been set
	 */
	public String getDefaultCertificate() throws KeyManagerException;

	/**
	 * Makes a personal certificate the default one, and saves the database.
	 *
	 * @param label the label of a certificate with its private key
	 * @throws KeyManagerException NO_KEY_FOR_LABEL if the label names no such certificate, or if
	 *         the database cannot be saved
	 */
	public void setDefaultCertificate(String label) throws KeyManagerException;
}

package com.ibm.gsk.ikeyman.keystore.ext;

import com.ibm.gsk.ikeyman.error.KeyManagerException;

/**
 * A key database that marks each certificate as trusted or not. A certificate is trusted when it
 * is added, until it is marked otherwise, unless it comes marked from another such database.
 */
public interface KeyStoreModifyCert {
	/**
	 * Marks a certificate as trusted or not, and saves the database.
	 *
	 * @param label the label of the certificate
	 * @param trust whether the certificate is trusted
	 * @throws KeyManagerException NO_CERTIFICATE_FOR_LABEL if the label names no certificate, or
	 *         if the database cannot be saved
	 */
	public void modifyCertificate(String label, boolean trust) throws KeyManagerException;
}

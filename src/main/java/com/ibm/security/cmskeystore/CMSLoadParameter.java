package com.ibm.security.cmskeystore;

import java.security.KeyStore;

/**
 * <p>
 * The parameter for loading a CMS key database through KeyStore.load(LoadStoreParameter). It names
 * the database file and carries the password; after a successful load it reports what was read
 * from the database besides its entries.
 * </p>
 * Instances are made by CMSLoadStoreParameterFactory.newCMSLoadParameter.
 */
public interface CMSLoadParameter extends KeyStore.LoadStoreParameter {
	/**
	 * <p>
	 * Returns the expiry time of the loaded database's password, in seconds since the epoch.
	 * </p>
	 * @return the expiry time, 0 if the password does not expire or nothing has been loaded
	 */
	public int getPasswordExpiry();
}

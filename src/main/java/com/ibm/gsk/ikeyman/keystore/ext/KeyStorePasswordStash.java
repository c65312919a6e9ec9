package com.ibm.gsk.ikeyman.keystore.ext;

import com.ibm.gsk.ikeyman.error.KeyManagerException;

/**
 * A key database whose password can be stashed in a file next to it, so that programs can open
 * the database without asking for the password.
 */
public interface KeyStorePasswordStash {
	/**
	 * Writes the stash file, and from now on writes it again each time the database is saved.
	 *
	 * @throws KeyManagerException if the database or the stash file cannot be written
	 */
	public void stashPassword() throws KeyManagerException;
}

package com.ibm.gsk.ikeyman.keystore.ext;

import java.util.Date;

/**
 * A key database whose password can expire.
 */
public interface KeyStorePasswordExpiry {
	/**
	 * @return when the password expires, or null if it does not
	 */
	public Date getPasswordExpiry();
}

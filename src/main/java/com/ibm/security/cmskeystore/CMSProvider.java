package com.ibm.security.cmskeystore;

import java.security.Provider;

/**
 * <p>
 * The provider of the CMS key database keystore, KeyStore type "IBMCMSKS".
 * </p>
 */
public final class CMSProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public CMSProvider() {
		super("CMSKeyStore", "1.0", "CMS key database keystore (IBMCMSKS)");
		// Maps the KeyStore type IBMCMSKS to the keystore class, which the framework creates by
		// reflection from its class name.
		put("KeyStore.IBMCMSKS", CMSKeyStore.class.getName());
	}
}

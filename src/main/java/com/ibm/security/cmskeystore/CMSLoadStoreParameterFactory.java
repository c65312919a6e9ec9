package com.ibm.security.cmskeystore;

import java.io.File;
import java.security.KeyStore;

/**
 * <p>
 * Makes the parameters for KeyStore.load(LoadStoreParameter) and KeyStore.store(LoadStoreParameter)
 * on a CMS key database. Both name the database file, so the keystore reads and writes the file
 * itself and can also read or write the password stash file next to it.
 * </p>
 */
public final class CMSLoadStoreParameterFactory {

	/**
	 * No instances are made; the class only holds the two static factory methods.
	 */
	private CMSLoadStoreParameterFactory() {
	}

	/**
	 * <p>
	 * Returns a parameter that loads the given database file. A null file loads an empty database,
	 * as when a new one is created. A null protection, or a password protection holding no
	 * password, reads the password from the database's stash file.
	 * </p>
	 * After the load the parameter, cast to CMSLoadParameter, reports the password expiry.
	 * @param file the database file, or null for a new, empty database
	 * @param protection the password protection holding the database password
	 * @return the load parameter, a CMSLoadParameter
	 */
	public static KeyStore.LoadStoreParameter newCMSLoadParameter(final File file, final KeyStore.ProtectionParameter protection) {
		// Each call gives a new parameter, so the expiry one load records is not seen through
		// another.
		return new LoadParameter(file, protection);
	}

	/**
	 * <p>
	 * Returns a parameter that stores the database to the given file, protected by the password
	 * in the protection parameter.
	 * </p>
	 * @param file the database file to write
	 * @param protection the password protection holding the database password
	 * @param stash whether to write the password to the stash file as well
	 * @param passwordExpiry the password expiry time in seconds since the epoch, 0 for none
	 * @return the store parameter
	 */
	public static KeyStore.LoadStoreParameter newCMSStoreParameter(final File file, final KeyStore.ProtectionParameter protection, final boolean stash, final int passwordExpiry) {
		return new StoreParameter(file, protection, stash, passwordExpiry);
	}

	/**
	 * The load parameter; the keystore records the expiry read from the file in it.
	 */
	static final class LoadParameter implements CMSLoadParameter {
		private final File file;
		private final KeyStore.ProtectionParameter protection;
		/**
		 * Stays 0 until a load records the expiry, so a parameter that was never loaded reports 0.
		 */
		private int passwordExpiry = 0;

		LoadParameter(final File file, final KeyStore.ProtectionParameter protection) {
			this.file = file;
			this.protection = protection;
		}

		/**
		 * Package-private so that only the keystore in this package reads the file. A null file
		 * means a new, empty database.
		 */
		File getFile() {
			return file;
		}

		/**
		 * Set by the keystore after it reads the database. This is the only mutable field, so a
		 * parameter used for a second load reports the later expiry.
		 */
		void setPasswordExpiry(final int passwordExpiry) {
			this.passwordExpiry = passwordExpiry;
		}

		@Override
		public KeyStore.ProtectionParameter getProtectionParameter() {
			return protection;
		}

		@Override
		public int getPasswordExpiry() {
			return passwordExpiry;
		}
	}

	/**
	 * The store parameter: file, password, stash choice and expiry to write.
	 */
	static final class StoreParameter implements KeyStore.LoadStoreParameter {
		private final File file;
		private final KeyStore.ProtectionParameter protection;
		private final boolean stash;
		private final int passwordExpiry;

		StoreParameter(final File file, final KeyStore.ProtectionParameter protection, final boolean stash, final int passwordExpiry) {
			this.file = file;
			this.protection = protection;
			this.stash = stash;
			this.passwordExpiry = passwordExpiry;
		}

		File getFile() {
			return file;
		}

		boolean isStash() {
			return stash;
		}

		/**
		 * In seconds since the epoch as an int. 0 means the password does not expire.
		 */
		int getPasswordExpiry() {
			return passwordExpiry;
		}

		@Override
		public KeyStore.ProtectionParameter getProtectionParameter() {
			return protection;
		}
	}
}

/*
 * Stands in for the runtime's provider "SunMSCAPI", which only Java runtimes on Windows have:
 * it serves that system's certificate stores as KeyStore types, and the key-database tool opens
 * the store of trusted root certificates, type "Windows-ROOT", through it
 * (Constants.DatabaseType.MSCapi, KeyStoreProxyCreatorFactory.MSCapiKeyStoreCreater). This
 * stand-in serves that type, read-only, from a certificate store every runtime has: the runtime's
 * own trusted certificates, $JAVA_HOME/lib/security/cacerts, read without a password. The tool's
 * start installs it only where no provider of that name is installed.
 */
package com.ibm.gsk.ikeyman.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The provider "SunMSCAPI" with the one KeyStore type the tool asks it for, "Windows-ROOT".
 */
public final class SystemRootStoreProvider extends Provider {
	private static final long serialVersionUID = 1L;

	/** The name of the provider the stand-in takes the place of. */
	public static final String NAME = "SunMSCAPI"; //$NON-NLS-1$

	public SystemRootStoreProvider() {
		super(NAME, "1.0", "Stand-in: the runtime's trusted certificates as the store Windows-ROOT, read-only"); //$NON-NLS-1$ //$NON-NLS-2$
		put("KeyStore.Windows-ROOT", RootStore.class.getName()); //$NON-NLS-1$
	}

	/**
	 * The trusted certificates of the runtime, as certificate entries under their aliases there.
	 * Like the system store, it is loaded without a stream or password, and it holds no keys.
	 */
	public static final class RootStore extends KeyStoreSpi {
		private final Map<String, Certificate> certificates = new LinkedHashMap<String, Certificate>();
		private final Map<String, Date> dates = new LinkedHashMap<String, Date>();

		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
			if (stream != null) {
				throw new IOException("The system store is loaded without an input stream"); //$NON-NLS-1$
			}
			// Unlike SunMSCAPI, which reads the Windows store of trusted root certificates, this
			// reads the runtime's cacerts file. Loading it with a null password skips the file's
			// integrity check.
			File file = new File(System.getProperty("java.home"), "lib" + File.separator + "security" + File.separator + "cacerts"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			certificates.clear();
			dates.clear();
			try {
				KeyStore trusted = KeyStore.getInstance(file, (char[]) null);
				for (String alias : Collections.list(trusted.aliases())) {
					if (trusted.isCertificateEntry(alias)) {
						certificates.put(alias, trusted.getCertificate(alias));
						dates.put(alias, trusted.getCreationDate(alias));
					}
				}
			} catch (KeyStoreException e) {
				throw new IOException(e.getMessage(), e);
			}
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(certificates.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return certificates.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return certificates.size();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return certificates.containsKey(alias);
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return false;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return certificates.get(alias);
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			for (Map.Entry<String, Certificate> entry : certificates.entrySet()) {
				if (entry.getValue().equals(cert)) {
					return entry.getKey();
				}
			}
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			Date date = dates.get(alias);
			return date == null ? null : new Date(date.getTime());
		}

		/**
		 * @return null: the store holds no keys
		 */
		@Override
		public Key engineGetKey(String alias, char[] password) {
			return null;
		}

		/**
		 * @return null: the store holds no keys, so no chains
		 */
		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			throw readOnly();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw readOnly();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw readOnly();
		}

		@Override
		public void engineDeleteEntry(String alias) throws KeyStoreException {
			throw readOnly();
		}

		/**
		 * Every change is refused, so there is never anything to write; like the system store, it
		 * takes no output stream.
		 */
		@Override
		public void engineStore(OutputStream stream, char[] password) throws IOException {
			if (stream != null) {
				throw new IOException("The system store is stored without an output stream"); //$NON-NLS-1$
			}
		}

		private static KeyStoreException readOnly() {
			return new KeyStoreException("The stand-in for the system store is read-only"); //$NON-NLS-1$
		}
	}
}

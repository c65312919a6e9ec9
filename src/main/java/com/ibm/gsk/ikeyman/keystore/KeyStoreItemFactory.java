package com.ibm.gsk.ikeyman.keystore;

import com.ibm.gsk.ikeyman.command.CommandParameters;
import com.ibm.gsk.ikeyman.command.Constants.DatabaseType;
import com.ibm.gsk.ikeyman.error.CancelledException;
import com.ibm.gsk.ikeyman.error.InternalKeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.keystore.EntryValidatorFactory.EntryValidator;
import com.ibm.gsk.ikeyman.keystore.KeyStoreProxyCreatorFactory.KeyStoreProxy;
import com.ibm.gsk.ikeyman.keystore.KeyStoreProxyCreatorFactory.KeyStoreProxyCreator;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateItem;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateKeyItem;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateRequestKeyItem;
import com.ibm.gsk.ikeyman.keystore.entry.Entry;
import com.ibm.gsk.ikeyman.keystore.entry.EntryFactory;
import com.ibm.gsk.ikeyman.keystore.entry.SecretKeyItem;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.CMSDatabaseDescriptor;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.DatabaseDescriptor;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.PKCS11ImplDatabaseDescriptor;
import com.ibm.gsk.ikeyman.keystore.ext.KeyStoreDefaultCert;
import com.ibm.gsk.ikeyman.keystore.ext.KeyStoreItem;
import com.ibm.gsk.ikeyman.keystore.ext.KeyStoreModifyCert;
import com.ibm.gsk.ikeyman.keystore.ext.KeyStorePasswordExpiry;
import com.ibm.gsk.ikeyman.keystore.ext.KeyStorePasswordStash;
import com.ibm.gsk.ikeyman.util.FileName;
import com.ibm.gsk.ikeyman.util.KeymanUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens and creates key databases. A database is reached through the KeyStoreProxy that the
 * creator of its type (Constants.DatabaseType.getCreater()) makes for its descriptor, and its
 * entries are those of the java.security.KeyStore the proxy loads; key entries are protected with
 * the password of the database.
 */
public class KeyStoreItemFactory {
	private KeyStoreItemFactory() {
	}

	/**
	 * Opens an existing database and loads it, asking for its password if the descriptor has none.
	 *
	 * @param descriptor the database
	 * @return the open database
	 * @throws KeyManagerException if the database cannot be loaded, for example
	 *         INPUT_FILE_NOT_FOUND or INVALID_PASSWORD
	 * @throws CancelledException if the user cancels the password prompt
	 */
	public static KeyStoreItem<?> openKeyStore(DatabaseDescriptor descriptor) throws KeyManagerException, CancelledException {
		KeyStoreProxy<?> proxy = getCreater(descriptor).create(descriptor, false);
		return newItem(descriptor, proxy, proxy.getKeyStore());
	}

	/**
	 * Creates a new, empty database and saves it.
	 *
	 * @param descriptor the database
	 * @return the open database
	 * @throws KeyManagerException OUTPUT_FILE_EXISTS if the file of the database exists, or if the
	 *         database cannot be created
	 * @throws CancelledException if the user cancels the password prompt
	 */
	public static KeyStoreItem<?> createKeyStore(DatabaseDescriptor descriptor) throws KeyManagerException, CancelledException {
		return createKeyStore(descriptor, Collections.<Entry>emptyList());
	}

	/**
	 * Creates a new database holding entries, for example those of a database being converted, and
	 * saves it. Nothing is written if an entry cannot be stored.
	 *
	 * @param descriptor the database
	 * @param entries the entries
	 * @return the open database
	 * @throws KeyManagerException OUTPUT_FILE_EXISTS if the file of the database exists, or if the
	 *         database cannot be created
	 * @throws CancelledException if the user cancels the password prompt
	 */
	public static KeyStoreItem<?> createKeyStore(DatabaseDescriptor descriptor, Collection<? extends Entry> entries) throws KeyManagerException, CancelledException {
		// a token has no file of its own: the file name of its descriptor is that of the driver
		if (!(descriptor instanceof PKCS11ImplDatabaseDescriptor) && new File(descriptor.getFileNameString()).exists()) {
			throw new KeyManagerException(ExceptionReason.OUTPUT_FILE_EXISTS, descriptor.getFileNameString());
		}
		KeyStoreProxy<?> proxy = getCreater(descriptor).create(descriptor, true);
		KeyStoreItemImpl<?> item = newItem(descriptor, proxy, proxy.getKeyStore());
		if (entries.isEmpty()) {
			item.save();
		} else {
			item.addAll(entries, false, false, KeyStoreItem.ValidationMode.IMPORT);
		}
		return item;
	}

	@SuppressWarnings("unchecked")
	private static KeyStoreProxyCreator<DatabaseDescriptor> getCreater(DatabaseDescriptor descriptor) throws KeyManagerException {
		DatabaseType type = descriptor.getType();
		KeyStoreProxyCreator<DatabaseDescriptor> creater = type == null ? null : (KeyStoreProxyCreator<DatabaseDescriptor>) type.getCreater();
		if (creater == null) {
			throw new KeyManagerException(ExceptionReason.KEY_STORE_TYPE_NOT_FOUND, String.valueOf(type));
		}
		return creater;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static KeyStoreItemImpl<?> newItem(DatabaseDescriptor descriptor, KeyStoreProxy proxy, KeyStore keyStore) throws KeyManagerException {
		// the keys of a token stay in it, so they are made and used by its provider
		Provider provider = descriptor instanceof PKCS11ImplDatabaseDescriptor ? keyStore.getProvider() : null;
		if (descriptor instanceof CMSDatabaseDescriptor) {
			return new CMSKeyStoreItem((CMSDatabaseDescriptor) descriptor, proxy, keyStore, provider);
		}
		return new KeyStoreItemImpl<DatabaseDescriptor>(descriptor, proxy, keyStore, provider);
	}

	/**
	 * Makes key pairs and secret keys with one provider, or with the first installed provider that
	 * has the algorithm.
	 */
	private static class KeyCreatorImpl implements KeyStoreItem.KeyCreator {
		private final Provider provider;

		public KeyCreatorImpl(Provider provider) {
			this.provider = provider;
		}

		@Override
		public KeyPair generateKeyPair(CommandParameters params) throws KeyManagerException {
			String keyType = KeymanUtil.getKeyType(params.getSigAlg().toString());
			try {
				KeyPairGenerator generator = provider == null ? KeyPairGenerator.getInstance(keyType) : KeyPairGenerator.getInstance(keyType, provider);
				generator.initialize(params.getSize());
				return generator.generateKeyPair();
			} catch (NoSuchAlgorithmException e) {
				throw new KeyManagerException(ExceptionReason.NO_SUCH_ALGORITHM, e, keyType);
			} catch (InvalidParameterException e) {
				throw new KeyManagerException(ExceptionReason.INVALID_ALGORITHM_PARAMETERS, e);
			}
		}

		@Override
		public Map<String, SecretKey> generateSecretKeys(CommandParameters params) throws KeyManagerException {
			String algorithm = params.getKeyAlgorithm();
			Map<String, SecretKey> keys = new LinkedHashMap<String, SecretKey>();
			try {
				KeyGenerator generator = provider == null ? KeyGenerator.getInstance(algorithm) : KeyGenerator.getInstance(algorithm, provider);
				generator.init(params.getKeySize());
				for (String label : params.getLabels()) {
					keys.put(label, generator.generateKey());
				}
			} catch (NoSuchAlgorithmException e) {
				throw new KeyManagerException(ExceptionReason.NO_SUCH_ALGORITHM, e, algorithm);
			} catch (InvalidParameterException e) {
				throw new KeyManagerException(ExceptionReason.INVALID_ALGORITHM_PARAMETERS, e);
			}
			return keys;
		}

		@Override
		public Provider getProvider() {
			return provider;
		}
	}

	/**
	 * A database of any type.
	 */
	private static class KeyStoreItemImpl<T extends DatabaseDescriptor> implements KeyStoreItem<T> {
		private static final EntryValidator duplicateLabelValidator = EntryValidatorFactory.newDuplicateLabelValidator();
		private static final EntryValidator duplicateCertificateValidator = EntryValidatorFactory.newDuplicateCertificateValidator();

		protected final T descriptor;
		private final KeyStoreProxy<T> proxy;
		protected final KeyStore keyStore;
		private final KeyCreatorImpl keyCreator;

		public KeyStoreItemImpl(T descriptor, KeyStoreProxy<T> proxy, KeyStore keyStore, Provider provider) {
			this.descriptor = descriptor;
			this.proxy = proxy;
			this.keyStore = keyStore;
			this.keyCreator = new KeyCreatorImpl(provider);
		}

		/**
		 * @return whether an alias is that of an entry the tool keeps for itself, not shown as an
		 *         entry
		 */
		protected boolean isHidden(String alias) {
			return false;
		}

		/**
		 * @return the password that protects the key entries
		 */
		protected char[] getPassword() {
			String password = descriptor.getPassword();
			return password == null ? null : password.toCharArray();
		}

		/**
		 * Writes the database.
		 */
		protected void save() throws KeyManagerException {
			proxy.save(descriptor);
		}

		/**
		 * Puts an entry into the KeyStore, without saving.
		 */
		protected void storeEntry(Entry entry) throws KeyManagerException {
			EntryFactory.setEntry(keyStore, entry, getPassword(), keyCreator.getProvider());
		}

		/**
		 * Takes an entry out of the KeyStore, without saving.
		 */
		protected void removeEntry(String alias) throws KeyManagerException {
			try {
				keyStore.deleteEntry(alias);
			} catch (KeyStoreException e) {
				throw new KeyManagerException(ExceptionReason.CERTIFICATE_STORE_ERROR, e);
			}
		}

		protected Entry findEntry(String label) throws KeyManagerException {
			if (label == null || isHidden(label)) {
				return null;
			}
			return EntryFactory.getEntry(keyStore, label, getPassword(), keyCreator.getProvider());
		}

		@Override
		public T getDescriptor() {
			return descriptor;
		}

		@Override
		public KeyCreator getKeyCreator() {
			return keyCreator;
		}

		@Override
		public Collection<String> getAliases() throws KeyManagerException {
			List<String> aliases = new ArrayList<String>();
			try {
				for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
					String alias = e.nextElement();
					if (!isHidden(alias)) {
						aliases.add(alias);
					}
				}
			} catch (KeyStoreException e) {
				throw new InternalKeyManagerException(ExceptionReason.UNINITIALISED_KEY_STORE, e);
			}
			return aliases;
		}

		@Override
		public Entry getItem(String label) throws KeyManagerException {
			return getEntry(label, Entry.class, ExceptionReason.NO_CERTIFICATE_FOR_LABEL);
		}

		@Override
		public CertificateItem getCertificate(String label) throws KeyManagerException {
			return getEntry(label, CertificateItem.class, ExceptionReason.NO_CERTIFICATE_FOR_LABEL);
		}

		@Override
		public <E extends Entry> E getEntry(String label, Class<E> type, ExceptionReason reason) throws KeyManagerException {
			Entry entry = findEntry(label);
			if (!type.isInstance(entry)) {
				throw new KeyManagerException(reason, label);
			}
			return type.cast(entry);
		}

		@Override
		public <E extends Entry> Collection<E> getEntries(Class<E> type) throws KeyManagerException {
			List<E> entries = new ArrayList<E>();
			for (String alias : getAliases()) {
				Entry entry = findEntry(alias);
				if (type.isInstance(entry)) {
					entries.add(type.cast(entry));
				}
			}
			return entries;
		}

		/**
		 * JKS keystores hold no secret keys, and the system stores of Windows only certificates.
		 */
		@Override
		public boolean supportsEntry(Class<? extends Entry> type) {
			if (SecretKeyItem.class.isAssignableFrom(type)) {
				return descriptor.getType() != DatabaseType.JKS && descriptor.getType() != DatabaseType.MSCapi;
			}
			return true;
		}

		@Override
		public void add(Entry entry) throws KeyManagerException {
			addAll(Collections.singletonList(entry), false, false, ValidationMode.IMPORT);
		}

		@Override
		public void addAll(Collection<? extends Entry> entries, boolean ignoreExisting, boolean replaceExisting, ValidationMode mode) throws KeyManagerException {
			List<EntryValidator> validators = new ArrayList<EntryValidator>();
			if (!replaceExisting) {
				validators.add(duplicateLabelValidator);
			}
			if (mode == ValidationMode.ADD) {
				validators.add(duplicateCertificateValidator);
			}

			List<Entry> accepted = new ArrayList<Entry>();
			Set<String> labels = new HashSet<String>();
			for (Entry entry : entries) {
				try {
					for (EntryValidator validator : validators) {
						validator.validate(entry, this);
					}
					if (!labels.add(entry.getLabel().toLowerCase(Locale.ROOT))) {
						throw new KeyManagerException(ExceptionReason.DUPLICATE_LABEL, entry.getLabel());
					}
				} catch (KeyManagerException e) {
					if (ignoreExisting) {
						continue;
					}
					throw e;
				}
				accepted.add(entry);
			}

			for (Entry entry : accepted) {
				if (replaceExisting && findEntry(entry.getLabel()) != null) {
					removeEntry(entry.getLabel());
				}
				storeEntry(entry);
			}
			save();
		}

		@Override
		public String receiveCertificate(Collection<CertificateItem> certificates) throws KeyManagerException {
			List<CertificateItem> chain = EntryFactory.reorderCertChain(new ArrayList<CertificateItem>(certificates));
			X509Certificate certificate = chain.get(0).getCertificate();
			byte[] publicKey = certificate.getPublicKey().getEncoded();

			CertificateRequestKeyItem request = null;
			for (CertificateRequestKeyItem candidate : getEntries(CertificateRequestKeyItem.class)) {
				if (Arrays.equals(candidate.getPublicKey().getEncoded(), publicKey)) {
					request = candidate;
					break;
				}
			}
			if (request == null) {
				throw new KeyManagerException(ExceptionReason.NO_REQUEST_FOR_CERTIFICATE, certificate.getSubjectX500Principal().getName());
			}

			// the chain is the received certificate and those of its issuers that came with it
			List<X509Certificate> certificateChain = new ArrayList<X509Certificate>();
			certificateChain.add(certificate);
			for (int i = 1; i < chain.size(); i++) {
				X509Certificate last = certificateChain.get(certificateChain.size() - 1);
				X509Certificate next = chain.get(i).getCertificate();
				if (last.equals(next) || !last.getIssuerX500Principal().equals(next.getSubjectX500Principal())) {
					break;
				}
				certificateChain.add(next);
			}

			String label = request.getLabel();
			CertificateKeyItem personal = EntryFactory.newKeyItem(label, request.getPrivateKey(), certificateChain.toArray(new X509Certificate[0]));
			removeEntry(label);
			storeEntry(personal);
			save();
			return label;
		}

		@Override
		public void delete(String label) throws KeyManagerException {
			if (findEntry(label) == null) {
				throw new KeyManagerException(ExceptionReason.NO_CERTIFICATE_FOR_LABEL, label);
			}
			removeEntry(label);
			save();
		}

		@Override
		public void delete(Entry entry) throws KeyManagerException {
			delete(entry.getLabel());
		}

		@Override
		public void delete() throws KeyManagerException {
			proxy.delete();
		}

		@Override
		public void clear() throws KeyManagerException {
			for (String alias : getAliases()) {
				removeEntry(alias);
			}
			save();
		}

		@Override
		public void changePassword(CommandParameters params) throws KeyManagerException {
			// the keys of a file are protected with the password of the database, so each is
			// protected again with the new one; those of a token are not the tool's to protect
			Map<String, Key> keys = new LinkedHashMap<String, Key>();
			Map<String, Certificate[]> chains = new LinkedHashMap<String, Certificate[]>();
			if (!(descriptor instanceof PKCS11ImplDatabaseDescriptor)) {
				char[] oldPassword = getPassword();
				try {
					for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
						String alias = e.nextElement();
						if (keyStore.isKeyEntry(alias)) {
							keys.put(alias, keyStore.getKey(alias, oldPassword));
							chains.put(alias, keyStore.getCertificateChain(alias));
						}
					}
				} catch (KeyStoreException e) {
					throw new InternalKeyManagerException(ExceptionReason.UNINITIALISED_KEY_STORE, e);
				} catch (NoSuchAlgorithmException e) {
					throw new KeyManagerException(ExceptionReason.NO_SUCH_ALGORITHM, e, e.getMessage());
				} catch (UnrecoverableKeyException e) {
					throw new KeyManagerException(ExceptionReason.KEY_STORE_LOAD_ERROR, e, e.getMessage());
				}
			}

			descriptor.setPassword(params);

			char[] newPassword = getPassword();
			try {
				for (Map.Entry<String, Key> key : keys.entrySet()) {
					keyStore.setKeyEntry(key.getKey(), key.getValue(), newPassword, chains.get(key.getKey()));
				}
			} catch (KeyStoreException e) {
				throw new KeyManagerException(ExceptionReason.CERTIFICATE_STORE_ERROR, e);
			}
			save();
		}

		@Override
		public void close() throws KeyManagerException {
			proxy.close();
		}
	}

	/**
	 * A CMS key database. Besides its entries it has a default personal certificate, certificates
	 * marked as not trusted, a password expiry and a stash file. The default and the marks are kept
	 * in the database itself, as the text "default=label" and "untrusted=label" lines of a secret
	 * key entry under an alias no label can have. An entry read from it carries its marks and an
	 * entry stored takes those it carries, so that they go with an entry renamed or copied to
	 * another CMS database.
	 */
	private static class CMSKeyStoreItem extends KeyStoreItemImpl<CMSDatabaseDescriptor> implements KeyStoreDefaultCert, KeyStoreModifyCert, KeyStorePasswordExpiry, KeyStorePasswordStash {
		private static final String SETTINGS_ALIAS = "\u0000settings"; //$NON-NLS-1$
		private static final String SETTINGS_ALGORITHM = "RAW"; //$NON-NLS-1$
		private static final String DEFAULT_PREFIX = "default="; //$NON-NLS-1$
		private static final String UNTRUSTED_PREFIX = "untrusted="; //$NON-NLS-1$
		private static final String STASH_EXTENSION = ".sth"; //$NON-NLS-1$

		private String defaultLabel;
		private final List<String> untrustedLabels = new ArrayList<String>();

		public CMSKeyStoreItem(CMSDatabaseDescriptor descriptor, KeyStoreProxy<CMSDatabaseDescriptor> proxy, KeyStore keyStore, Provider provider) throws KeyManagerException {
			super(descriptor, proxy, keyStore, provider);
			try {
				if (keyStore.isKeyEntry(SETTINGS_ALIAS)) {
					Key settings = keyStore.getKey(SETTINGS_ALIAS, getPassword());
					for (String line : new String(settings.getEncoded(), StandardCharsets.UTF_8).split("\n")) { //$NON-NLS-1$
						if (line.startsWith(DEFAULT_PREFIX)) {
							defaultLabel = line.substring(DEFAULT_PREFIX.length());
						} else if (line.startsWith(UNTRUSTED_PREFIX)) {
							untrustedLabels.add(line.substring(UNTRUSTED_PREFIX.length()));
						}
					}
				}
			} catch (KeyStoreException e) {
				throw new InternalKeyManagerException(ExceptionReason.UNINITIALISED_KEY_STORE, e);
			} catch (NoSuchAlgorithmException e) {
				throw new KeyManagerException(ExceptionReason.NO_SUCH_ALGORITHM, e, e.getMessage());
			} catch (UnrecoverableKeyException e) {
				throw new KeyManagerException(ExceptionReason.KEY_STORE_LOAD_ERROR, e, e.getMessage());
			}
		}

		@Override
		protected boolean isHidden(String alias) {
			return SETTINGS_ALIAS.equalsIgnoreCase(alias);
		}

		@Override
		protected Entry findEntry(String label) throws KeyManagerException {
			Entry entry = super.findEntry(label);
			if (entry instanceof CertificateItem) {
				((CertificateItem) entry).setTrusted(untrustedLabels.stream().noneMatch(label::equalsIgnoreCase));
			}
			if (entry instanceof CertificateKeyItem) {
				((CertificateKeyItem) entry).setDefault(label.equalsIgnoreCase(defaultLabel));
			}
			return entry;
		}

		/**
		 * A new entry takes the marks it carries; a personal certificate stays the default if it
		 * is stored under the label of the default.
		 */
		@Override
		protected void storeEntry(Entry entry) throws KeyManagerException {
			super.storeEntry(entry);
			removeMarks(entry.getLabel(), !(entry instanceof CertificateKeyItem));
			if (entry instanceof CertificateItem && !((CertificateItem) entry).isTrusted()) {
				untrustedLabels.add(entry.getLabel());
			}
			if (entry instanceof CertificateKeyItem && ((CertificateKeyItem) entry).isDefault()) {
				defaultLabel = entry.getLabel();
			}
		}

		@Override
		protected void removeEntry(String alias) throws KeyManagerException {
			super.removeEntry(alias);
			removeMarks(alias, true);
		}

		private void removeMarks(String label, boolean removeDefault) {
			for (Iterator<String> i = untrustedLabels.iterator(); i.hasNext();) {
				if (i.next().equalsIgnoreCase(label)) {
					i.remove();
				}
			}
			if (removeDefault && label.equalsIgnoreCase(defaultLabel)) {
				defaultLabel = null;
			}
		}

		/**
		 * Writes the default and the marks into the KeyStore before it is written.
		 */
		@Override
		protected void save() throws KeyManagerException {
			StringBuilder settings = new StringBuilder();
			if (defaultLabel != null) {
				settings.append(DEFAULT_PREFIX).append(defaultLabel).append('\n');
			}
			for (String label : untrustedLabels) {
				settings.append(UNTRUSTED_PREFIX).append(label).append('\n');
			}
			try {
				if (settings.length() > 0) {
					keyStore.setKeyEntry(SETTINGS_ALIAS, new SecretKeySpec(settings.toString().getBytes(StandardCharsets.UTF_8), SETTINGS_ALGORITHM), getPassword(), null);
				} else if (keyStore.containsAlias(SETTINGS_ALIAS)) {
					keyStore.deleteEntry(SETTINGS_ALIAS);
				}
			} catch (KeyStoreException e) {
				throw new KeyManagerException(ExceptionReason.CERTIFICATE_STORE_ERROR, e);
			}
			super.save();
		}

		@Override
		public String getDefaultCertificate() throws KeyManagerException {
			if (defaultLabel == null) {
				throw new KeyManagerException(ExceptionReason.NO_DEFAULT_CERTIFICATE);
			}
			return defaultLabel;
		}

		@Override
		public void setDefaultCertificate(String label) throws KeyManagerException {
			defaultLabel = getEntry(label, CertificateKeyItem.class, ExceptionReason.NO_KEY_FOR_LABEL).getLabel();
			save();
		}

		@Override
		public void modifyCertificate(String label, boolean trust) throws KeyManagerException {
			String stored = getEntry(label, CertificateItem.class, ExceptionReason.NO_CERTIFICATE_FOR_LABEL).getLabel();
			removeMarks(stored, false);
			if (!trust) {
				untrustedLabels.add(stored);
			}
			save();
		}

		@Override
		public Date getPasswordExpiry() {
			int expiry = descriptor.getPasswordExpiryTime();
			return expiry == 0 ? null : new Date(expiry * 1000L);
		}

		@Override
		public void stashPassword() throws KeyManagerException {
			descriptor.setStash(true);
			save();
		}

		/**
		 * Deletes the stash file too.
		 */
		@Override
		public void delete() throws KeyManagerException {
			super.delete();
			File stash = new File(new FileName(descriptor.getFileNameString()).changeExtension(STASH_EXTENSION));
			if (stash.exists() && !stash.delete()) {
				throw new KeyManagerException(ExceptionReason.DELETION_FAILED, stash.toString());
			}
		}
	}
}
